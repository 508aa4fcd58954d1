/*
 * Shows a row of cover images with a title and description for the selected cover, and opens a
 * detail panel from a clicked cover. setData fills CoverAdapter from maps read by the keys
 * "picture", "title" and "description", and selection changes copy the selected map's texts into
 * the two labels. Clicking the selected cover rotates it away while a full-size overlay appears
 * and its inner panel scales up from the cover's size and rotates in. The start of that animation
 * passes the item's position and map to buildPopList. Clicking the overlay plays both animations
 * in reverse and hides the overlay when the panel's animation ends.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.animations.Rotate3DAnimation;
import com.sylatro.android.framework.core.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class CoverFlowLayout extends RelativeLayout {

	private Context context = null;
	/**
	 * Cover last opened by a click. The overlay click and the layoutShow listener read it, and the
	 * overlay only becomes visible right after it is set.
	 */
	private View current = null;
	private CoverAdapter adapter = null;
	private Rotate3DAnimation itemShow = null;
	private Rotate3DAnimation itemHide = null;
	private AnimationSet layoutShow = null;
	private AnimationSet layoutHide = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	protected TextView title = null;
	protected LinearLayout layout = null;
	protected TextView description = null;
	protected CoverFlowView coverflow = null;
	protected RelativeLayout layoutWrap = null;
	
	
	public CoverFlowLayout(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CoverFlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		adapter = new CoverAdapter();
		coverflow = new CoverFlowView(context);
		coverflow.setAnimationDuration(500);
		coverflow.setOnItemClickListener(onItemClick);
		coverflow.setSpacing(-Util.dipToPx(context, 105));
		coverflow.setOnItemSelectedListener(onItemSelected);
		coverflow.setPadding(0, 0, 0, Util.dipToPx(context, 182));
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		coverflow.setLayoutParams(lp);
		coverflow.setAdapter(adapter);
		this.addView(coverflow);
		
		lp = new LayoutParams(Util.dipToPx(context, 430), LayoutParams.WRAP_CONTENT);
		lp.addRule(ALIGN_PARENT_TOP, TRUE);
		lp.addRule(CENTER_HORIZONTAL, TRUE);
		// The title sits at a fixed top margin, and the description is placed under it through the
		// R.id.title rule.
		lp.topMargin = Util.dipToPx(context, 670);
		title = new TextView(context);
		title.setId(R.id.title);
		title.setSingleLine(true);
		title.setLayoutParams(lp);
		title.setTextColor(Color.WHITE);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		this.addView(title);

		lp = new LayoutParams(Util.dipToPx(context, 430), LayoutParams.WRAP_CONTENT);
		lp.addRule(CENTER_HORIZONTAL, TRUE);
		lp.addRule(BELOW, R.id.title);
		description = new TextView(context);
		description.setMaxLines(3);
		description.setTextColor(Color.WHITE);
		description.setLayoutParams(lp);
		description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		this.addView(description);
		
		lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutWrap = new RelativeLayout(context);
		// The overlay starts hidden and, once shown, fills the whole layout so a click anywhere
		// closes the panel.
		layoutWrap.setVisibility(View.GONE);
		layoutWrap.setOnClickListener(onWrapClick);
		layoutWrap.setLayoutParams(lp);
		this.addView(layoutWrap);
		
		lp = new LayoutParams(Util.dipToPx(context, 530), Util.heightDipToPx(context, 768));
		lp.addRule(CENTER_IN_PARENT, TRUE);
		layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(lp);
		layoutWrap.addView(layout);
		
		int coverWidth = Util.dipToPx(context, 430);
		int coverHeight = Util.dipToPx(context, 532);
		int layoutWidth = layout.getLayoutParams().width;
		int layoutHeight = layout.getLayoutParams().height;
		int layoutCenterX = layoutWidth/2;
		// Pivot for both panel animations. For example, with converted sizes of 768 for the panel
		// height, 532 and 430 for the cover, and padding 182, it is (768 - 532 + 430) / 2 - 182 =
		// 333 - 182 = 151.
		int layoutCenterY = (layoutHeight-coverHeight+coverWidth)/2 - coverflow.getPaddingBottom();
		
		// Turns the cover about its centre from flat to edge-on over 250 ms. fillAfter keeps it
		// turned away while the panel is open.
		itemShow = new Rotate3DAnimation(0, 90, coverWidth/2, coverHeight/2, 0, false);
		itemShow.setDuration(250);
		itemShow.setFillAfter(true);
		
		itemHide = new Rotate3DAnimation(90, 0, coverWidth/2, coverHeight/2, 0, false);
		itemHide.setDuration(250);
		// Waits 250 ms, the length of layoutHide, so the cover turns back only after the panel has
		// folded away.
		itemHide.setStartOffset(250);
		
		// The panel rotates in from -90 during the second 250 ms, after itemShow has turned the
		// cover edge-on.
		Rotate3DAnimation tmp = new Rotate3DAnimation(-90, 0, layoutCenterX, layoutCenterY, 0, false);
		tmp.setDuration(250);
		tmp.setStartOffset(250);
		
		// The float casts keep the ratios fractional, since integer division of the smaller cover
		// size by the panel size would give 0. With widths 430 and 530 the panel starts at about
		// 0.81 of its width.
		ScaleAnimation scaleAnimation = new ScaleAnimation(
				(float)coverWidth / layoutWidth, 1, 
				(float)coverHeight / layoutHeight, 1, 
				layoutCenterX,
				layoutCenterY);
		scaleAnimation.setDuration(250);
		scaleAnimation.setStartOffset(250);
		
		layoutShow = new AnimationSet(false);
		layoutShow.addAnimation(scaleAnimation);
		layoutShow.addAnimation(tmp);
		layoutShow.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The tag is the adapter position set in getView, used to look up the same item's
				// map.
				if (current.getTag() != null) {
					int position = (Integer)current.getTag();
					CoverFlowLayout.this.buildPopList(position, data.get(position));
				}
			}
			
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationEnd(Animation animation) {}
		});
		
		tmp = new Rotate3DAnimation(0, -90, layoutCenterX, layoutCenterY, 0, false);
		tmp.setDuration(250);
		
		scaleAnimation = new ScaleAnimation(
				1,
				(float)coverWidth / layoutWidth,
				1,
				(float)coverHeight / layoutHeight,
				layoutCenterX,
				layoutCenterY);
		scaleAnimation.setDuration(250);
		
		layoutHide = new AnimationSet(false);
		layoutHide.addAnimation(scaleAnimation);
		layoutHide.addAnimation(tmp);
		layoutHide.setAnimationListener(new Animation.AnimationListener() {
			
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The overlay is hidden only when the fold finishes, so the panel stays drawn
				// while it animates.
				layoutWrap.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Does nothing here; it is protected so a subclass can fill the panel with the item's details.
	 */
	protected void buildPopList(int position, HashMap<String, Object> data) {}

	private OnClickListener onWrapClick = new OnClickListener(){
		@Override
		public void onClick(View v) {
			if(layoutWrap.getVisibility() == View.VISIBLE) {
				current.startAnimation(itemHide);
				layout.startAnimation(layoutHide);
			}
		}
	};
	
	private AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Log.d("Max-CoverFlowLayout", position + " click");
			// Only a click on the already selected cover opens the panel; other clicks do nothing
			// here.
			if (position == parent.getSelectedItemPosition()) {
				current = view;
				view.startAnimation(itemShow);
				layoutWrap.setVisibility(View.VISIBLE);
				layout.startAnimation(layoutShow);
			}
		}

	};
	
	private AdapterView.OnItemSelectedListener onItemSelected = new AdapterView.OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			if (position < data.size()) {
				HashMap<String,Object> item = data.get(position);
				if (item != null) {
					title.setText((String)item.get("title"));
					description.setText((String)item.get("description"));
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
		
	};
	
	public void setData(ArrayList<HashMap<String, Object>> data)
	{
		// A null argument keeps the current list and rebuilds the adapter from it. A non-null list
		// is stored by reference.
		if (data != null) {
			this.data = data;
		}
		adapter.clear();
		// Any open panel is closed without animation, and the selection goes back to the first
		// cover.
		layoutWrap.setVisibility(View.GONE);
		for(int i=0;i<this.data.size();i++) {
			adapter.add(this.data.get(i));
		}
		coverflow.setSelection(0);
	}
	
	private class CoverAdapter extends ArrayAdapter<HashMap<String, Object>> {
		public CoverAdapter() {
			super(context, 0);
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view keeps its size and settings; only its image and tag change per
			// position.
			AsyncImageView item = (AsyncImageView) convertView;
			if (item == null) {
				item = new AsyncImageView(context, false);
				item.setScaleType(ScaleType.FIT_CENTER);
				item.setLayoutParams(new Gallery.LayoutParams(Util.dipToPx(context, 430), Util.dipToPx(context, 532)));
				item.setReflectionMode(true);
			}
			HashMap<String, Object> tmp = getItem(position);
			if (tmp != null) {
				// The image address is the picture value, a slash, then four fifths of the item
				// width in integer math: a width of 430 gives 430/5*4 = 344.
				item.loadImg(tmp.get("picture")+"/"+(item.getLayoutParams().width/5*4), item.getLayoutParams().width, item.getLayoutParams().height);
			}
			// The tag is set on every bind, so a recycled cover carries its new position for the
			// layoutShow listener.
			item.setTag(position);
			return item;
		}

	}
}
