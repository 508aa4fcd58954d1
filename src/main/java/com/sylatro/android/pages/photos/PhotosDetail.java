/*
 * Drives a swipeable ZoomGalleryView that fills the section, over one sequence of nodes with
 * pinned nodes first and regular nodes after, so every index here points into that joined
 * sequence. The constructor picks the two lists, builds the URL array and adds the gallery to the
 * section. setHeader and setNavigation then attach header views and a bar holding favourite,
 * share, previous and next controls. Each new selection updates nodeIndex and node and calls
 * setCurrentNum to refresh those controls. Scrolling sends a HIDE animation broadcast and a tap
 * sends a TOGGLE one.
 */
package com.sylatro.android.pages.photos;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.libs.BaseActivity;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.ShareButton;
import com.sylatro.android.views.ZoomGalleryView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

@SuppressWarnings("unused")
public class PhotosDetail {
	public final static float MIN_SCALE = 1.0F;
	public final static float MAX_SCALE = 2F;
	public final static String where = "photos";
	
	private Context context = null;
	private int cateIndex = -1;
	private int nodeIndex = -1;
	
	private FrameLayout header = null;
	private LinearLayout section = null;
	private LinearLayout navigation = null;
	private Button header_right = null;
	private TextView header_center = null;
	
	private M4View view = null;
	private ArrayList<M4Node> pines = null;
	private ArrayList<M4Node> nodes = null;
	private M4Node node = null;
	
	private AsyncImageView prev = null;
	private AsyncImageView next = null;
	private FavButton fav = null;
	private ShareButton share = null;
	
	private LayoutInflater inflater = null;
	
	public ZoomGalleryView gallery = null;
	
	private String collect;
	
	View.OnClickListener nextNprevClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The buttons only move the gallery; nodeIndex itself changes in onSelected. At either
			// end the index is left as is, so the gallery is asked for the item it already shows.
			int display = nodeIndex;
			
			if(v.getId() == R.id.next && nodeIndex < pines.size()+nodes.size()-1)
				display ++;
			
			if(v.getId() == R.id.prev && nodeIndex > 0)
				display --;
			
			gallery.setCurrentItem(display, true);
		}
	};
	
	ZoomGalleryView.OnScrolledListener onScrolled = new ZoomGalleryView.OnScrolledListener() {
		@Override
		public void onScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// hide the boards while scrolling
			sendAnimBroadcast(BaseActivity.ANIM_TYPE_HIDE);
		}
		@Override
		public void onScrollChanged(int state) {}
	};
	
	ZoomGalleryView.OnSelectedListener onSelected = new ZoomGalleryView.OnSelectedListener() {
		@Override
		public void onSelected(int position) {
			// Returns early when the position is already current, so a repeated selection of the
			// same item does no work.
			if (nodeIndex == position)
				return;
			
			nodeIndex = position;
			
			// Splits the joined index. With 2 pines and 5 nodes, position 1 is pines.get(1) and
			// position 3 is nodes.get(1).
			if (nodeIndex < pines.size())
				node = pines.get(nodeIndex);
			else
				node = nodes.get(nodeIndex-pines.size());
			
			setCurrentNum();
		}
	};
	
	ZoomGalleryView.OnItemClickListener onItemClick = new ZoomGalleryView.OnItemClickListener() {
		@Override
		public void onItemClick(View v, int position) {
			sendAnimBroadcast(BaseActivity.ANIM_TYPE_TOGGLE);
		}
	};
	
	public PhotosDetail(Context context, M4Node node, LinearLayout section, String collect) {
		this.node = node;
		this.context = context;
		this.section = section;
		// node.nodeIndex must already be a joined index, since it serves as the gallery position
		// and drives the counter.
		this.cateIndex = node.cateIndex;
		this.nodeIndex = node.nodeIndex;
		this.collect = collect;
		System.out.println(collect+"3");
		view = M4App.views.get(node.viewIndex);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Category views take both lists from the node's category; other views use the view's own
		// lists.
		if (view.use_category) {
			nodes = view.cates.get(node.cateIndex).nodes;
			pines = view.cates.get(node.cateIndex).pines;
		} else {
			nodes = view.nodes;
			pines = view.pines;
		}
		
		// Builds one URL per gallery item, in the same order as the index split in onSelected.
		String[] urls = new String[pines.size()+nodes.size()];
		for (int i=0; i<(pines.size()+nodes.size()); i++) {
			if (i<pines.size())
				urls[i] = pines.get(i).url;
			else
				urls[i] = nodes.get(i-pines.size()).url;
		}
		
		gallery = new ZoomGalleryView(context.getApplicationContext());
		gallery.setOnScrolledListener(onScrolled);
		gallery.setOnSelectedListener(onSelected);
		gallery.setOnItemClickListener(onItemClick);
		gallery.setUrls(urls);
		
		gallery.setCurrentItem(nodeIndex);
		section.setPadding(0, 0, 0, 0);
		section.addView(gallery, new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));
	}
	
	public void setHeader(ImageButton header_left, TextView header_center, Button header_right) {
		this.header_center = header_center;
		this.header_right = header_right;
		// The left header button's parent must be a FrameLayout, or the cast fails.
		this.header = (FrameLayout) header_left.getParent();
	}
	
	public void setNavigation(LinearLayout navigation) {
		this.navigation = navigation;
		Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT);
		this.navigation.addView(inflater.inflate(R.layout.photos_detail_bar, null, false), lp);
		
		fav = (FavButton) navigation.findViewById(R.id.fav);
		share = (ShareButton) navigation.findViewById(R.id.share);
		
		prev = (AsyncImageView) navigation.findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(nextNprevClick);
		
		next = (AsyncImageView) navigation.findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(nextNprevClick);
		
		// Filling the bar at once makes the controls show the starting node. The header views are
		// only filled here if setHeader ran first.
		setCurrentNum();
	}
	
	public void setCurrentNum() {		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("uri", node.uri);
		params.put("id", node.id+"");
		params.put("collect", collect);
		params.put("shareContent", node.title + "\n" + node.description);
		// collect must not be null here. The where entry is added only for the collection value.
		if(collect.equals("collection")){
			params.put("where", where);
		}
		if (header_right != null) {
			if( node.comments > 0) {
				header_right.setText(node.comments+"");
				header_right.setBackgroundResource(R.drawable.comment_icon);
			} else {
				header_right.setText("");
				header_right.setBackgroundResource(R.drawable.comment_empty_icon);
			}
		}
		
		if (fav != null)
			fav.setData(params);
		
		if (share != null)
			share.setContent(node.title + "\n" + node.description);
		
		if (header_center != null)
			header_center.setText((nodeIndex+1)+"/"+(pines.size()+nodes.size()));
		
		// Previous hides on the first item and next hides on the last, matching the bounds in
		// nextNprevClick. INVISIBLE keeps their space in the bar.
		if (prev != null) {
			if (nodeIndex > 0)
				prev.setVisibility(View.VISIBLE);
			else
				prev.setVisibility(View.INVISIBLE);
		}
		
		if (next != null) {
			if (nodeIndex < pines.size()+nodes.size()-1)
				next.setVisibility(View.VISIBLE);
			else
				next.setVisibility(View.INVISIBLE);
		}
	}
	
	public void sendAnimBroadcast(int type) {
		// The animation kind travels in the type extra.
		Intent intent = new Intent(BaseActivity.RECEIVER_ACTION);
		intent.putExtra("type", type);
		context.sendBroadcast(intent);
	}
}
