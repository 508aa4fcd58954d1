/*
 * Lists the regular nodes of a category, or of a whole view, and opens the detail screen for a
 * tapped row. Rows are built on demand from the nodes list. A tap converts the row position into
 * the detail index by adding the number of pinned entries, and passes the view, category and
 * collect marker as extras. When collection numbers are supplied, the tapped row's number is
 * stored in M4App.sylatro_num first.
 */
package com.sylatro.android.pages.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;

public class NewsStandardList {
	protected Context context = null;
	protected LinearLayout section = null;
	protected VariableListView list = null;

	/**
	 * pineLength is the number of pinned entries that come before the regular nodes in the detail
	 * screen's indexing.
	 */
	protected boolean hasPine = false;
	protected int viewIndex = -1, cateIndex = -1, pineLength = 0;

	protected M4View view = null;
	protected ArrayList<M4Node> nodes = null;

	private ArrayList<String> collection_sylatro_num=null;

	private String collect;

	/**
	 * Optional; when left null, taps do not change M4App.sylatro_num.
	 */
	public void setCollectionNums(ArrayList<String> collectionNums){
		this.collection_sylatro_num=collectionNums;
	}

	VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener() {
		@Override
		public void onGetView(int pos, View v, VariableListView parent) {
			StandardItemView item = new StandardItemView(context.getApplicationContext());
			item.setIconSize(50);
			item.setPadding(DeviceInfo.conversePX(context.getApplicationContext(), 10), 0, 0, 0);

			item.setTitle(nodes.get(pos).title);
			item.setDesc(nodes.get(pos).description);
			item.icon.loadImg(nodes.get(pos).icon, 100, 100);

			((ViewGroup) v).addView(item);
		}
	};
	
	AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			int start = list.getFirstVisiblePosition() - 1;
			int end = list.getLastVisiblePosition() + 1;

			for (int i = 0; i < nodes.size(); i++) {}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int pos, long id) {
			// collection_sylatro_num must have an entry for every row position when set, because it
			// is indexed directly by pos.
			if(collection_sylatro_num!=null)
			M4App.sylatro_num=collection_sylatro_num.get(pos);
			// Rows list only regular nodes, so the pinned count is added. With 2 pines, tapping
			// row 0 opens nodeIndex 2.
			int nodeIndex = pineLength + pos;
			Intent i = new Intent(context, ContentDetailActivity.class);
			Bundle b = new Bundle();
			b.putInt("viewIndex", viewIndex);
			b.putInt("cateIndex", cateIndex);
			b.putInt("nodeIndex", nodeIndex);
			
			b.putString("collect", collect);
			// collect is passed on unchanged; "flag" is always "refresh".
			b.putString("flag", "refresh");
			
			i.putExtras(b);
			context.startActivity(i);
		}
	};
	
	/**
	 * Reloads the node list from the view, or from the current category when the view uses
	 * categories, and resets the row count to match.
	 */
	public void updateNodes() {
		nodes = view.nodes;
		if (view.use_category) nodes = view.cates.get(cateIndex).nodes;
		
		list.setCount(nodes.size());
	}

	/**
	 * The view is looked up globally from the category's viewIndex, so both indexes come from the
	 * category.
	 */
	public NewsStandardList(Context context, M4Category cate, VariableListView list, String collect) {
		this.list = list;
		this.context = context;
		cateIndex = cate.cateIndex;
		viewIndex = cate.viewIndex;
		view = M4App.views.get(cate.viewIndex);
		nodes = cate.nodes;
		
		this.collect = collect;
		
		if (cate.pines != null) pineLength = cate.pines.size();
		
		this.init();
	}

	/**
	 * No category is involved here, so cateIndex stays -1 and the view's own pines set the offset.
	 */
	public NewsStandardList(Context context, M4View view, VariableListView list, String collect) {
		this.view = view;
		this.list = list;
		this.context = context;
		viewIndex = view.viewIndex;
		nodes = view.nodes;
		
		this.collect = collect;
		
		if (this.view.pines != null) pineLength = this.view.pines.size();
		
		this.init();
	}
	
	/**
	 * A null nodes list leaves the row count unset, while listeners and the 70dp row height are
	 * still installed.
	 */
	private void init() {
		if (nodes != null) list.setCount(nodes.size());
		list.setItemHeight(DeviceInfo.conversePX(context.getApplicationContext(), 70));
		list.setOnGetViewListener(onGetView);
		list.setOnItemClickListener(onItemClick);
		list.setOnItemSelectedListener(onSelected);
	}
}
