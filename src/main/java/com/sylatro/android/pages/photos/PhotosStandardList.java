/*
 * Turns a supplied VariableListView into a four-column grid of node thumbnails, for either one
 * category or a whole view depending on the constructor used. The cells hold only regular nodes. A
 * tap adds the count of pinned nodes before starting ContentDetailActivity, so the index it sends
 * matches the joined pinned-then-regular order used on the detail page. updateNodes re-reads the
 * node list and resets the cell count after the data changes.
 */
package com.sylatro.android.pages.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sylatro.android.activities.ContentDetailActivity;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Category;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class PhotosStandardList {
	protected Context context = null;
	protected VariableListView list = null;
	protected LinearLayout section = null;
	
	protected int viewIndex = -1;
	protected int cateIndex = -1;
	protected int nodeIndex = -1;
	
	protected int padding = 0;
	protected M4View view = null;
	protected M4Category cate = null;
	protected ArrayList<M4Node> nodes = null;
	protected int pineLength = 0;
	
	private int COLUMN = 4;
	/**
	 * Optional. When set, it must hold one entry per grid position, and a tap copies the tapped
	 * entry into M4App.sylatro_num.
	 */
	private ArrayList<String> collection_sylatro_num = null;
	
	private String collect;
	
	VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener() {
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			// Positions past the end of the node list leave the cell empty.
			if (position < nodes.size()) {
				AsyncImageView img = new AsyncImageView(context.getApplicationContext());
				// The icon is requested at a fixed 150 by 150, while the cell's own size comes
				// from init.
				img.loadImg(nodes.get(position).icon, 150 ,150);
				
				((ViewGroup) v).addView(img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
		}
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			if (collection_sylatro_num != null)
				M4App.sylatro_num = collection_sylatro_num.get(position);
				
			// For example, with 3 pinned nodes, tapping the third cell (position 2) sends
			// nodeIndex 5.
			nodeIndex = pineLength+position;
			
			Intent intent = new Intent(context, ContentDetailActivity.class);
			Bundle bundle = new Bundle(); 
			bundle.putInt("viewIndex", viewIndex); 
			bundle.putInt("cateIndex", cateIndex);
			bundle.putInt("nodeIndex", nodeIndex);
			bundle.putString("collect", collect);
			bundle.putString("flag", "refresh");
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};
	
	public PhotosStandardList(Context context, M4Category cate, VariableListView list, String collect) {
		this.context = context;
		this.cate = cate;
		this.nodes = this.cate.nodes;
		Log.e("list", "node size " + this.nodes.size());
		this.list = list;
		this.viewIndex = cate.viewIndex;
		this.cateIndex = cate.cateIndex;
		this.view = M4App.views.get(cate.viewIndex);
		this.collect = collect;
		
		// With no pinned list the offset stays 0.
		if (this.cate.pines != null)
			pineLength = this.cate.pines.size();
		
		init();
	}
	
	public PhotosStandardList(Context context, M4View view, VariableListView list, String collect) {
		this.view = view;
		this.context = context;
		this.list = list;
		this.viewIndex = view.viewIndex;
		this.nodes = view.nodes;
		this.collect = collect;
		
		if (view.pines != null)
			pineLength = view.pines.size();
		
		init();
	}
	
	public void setCollectionNums(ArrayList<String> collection_sylatro_num) {
		this.collection_sylatro_num = collection_sylatro_num;
	}
	
	private void init() {
		// A null node list leaves the count unset.
		if (nodes != null)
			list.setCount(nodes.size());
		
		padding = DeviceInfo.conversePX(context.getApplicationContext(), 5);

		list.setBuildType(VariableListView.GRID);
		list.setNumColumns(COLUMN);
		list.setItemHeight(DeviceInfo.conversePX(context.getApplicationContext(), 75));
		list.setItemWidth(DeviceInfo.conversePX(context.getApplicationContext(), 75));
		list.setSpacing(padding);
		list.setPadding(padding, 0, padding, 0);
		list.setOnGetViewListener(onGetView);
		list.setOnItemClickListener(onItemClick);
	}
	
	public void updateNodes() {
		nodes = this.view.nodes;
		// Category views take nodes from cate and other views from the view. The count is reset
		// either way, so the grid size follows the new list.
		if (this.view.use_category)
			nodes = this.cate.nodes;
		list.setCount(nodes.size());
	}
}
