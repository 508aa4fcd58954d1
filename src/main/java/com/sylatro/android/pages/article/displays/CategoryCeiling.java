/*
 * Shows a horizontal strip of category titles above a pane that holds the page for the selected
 * category. The 80dp top strip stacks a gallery of titles with left and right arrow views over it,
 * and the pane below takes the remaining height. setData fills the gallery adapter and builds one
 * page per category through PageFactory, both in data order. Selecting a title swaps its page into
 * the pane and updates the arrows. The arrows move the selection by one.
 */
package com.sylatro.android.pages.article.displays;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Display;
import com.sylatro.android.framework.page.PageFactory;
import com.sylatro.android.views.GalleryView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class CategoryCeiling extends LinearLayout implements Display {
	
	/**
	 * Position whose page is in listWrap; -1 means none has been attached yet.
	 */
	private int cateIndex = -1;
	private int boardIndex = -1;
	private View left = null;
	private View right = null;
	private Context context = null;
	private LinearLayout listWrap = null;
	private GalleryView categories = null;
	private CategoryAdapter categoryAdapter = null;
	/**
	 * Holds one page per adapter entry in the same order, so a gallery position indexes this list
	 * directly.
	 */
	private ArrayList<View> lists = new ArrayList<View>();
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	public CategoryCeiling(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CategoryCeiling(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public CategoryCeiling(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	@Override
	public void setBoardIndex(int index) {
		boardIndex = index;
	}

	private void init() {
		
		categoryAdapter = new CategoryAdapter();
		categories = new GalleryView(context);
		categories.setAdapter(categoryAdapter);
		categories.setOnItemSelectedListener(onSelected);
		categories.setBackgroundResource(R.drawable.article_ceiling_nav_bg);
		// The gallery fills the strip; the arrows are added after it, so RelativeLayout draws them
		// on top of it.
		categories.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		RelativeLayout.LayoutParams rightLp = new RelativeLayout.LayoutParams(Util.dipToPx(context, 100), Util.dipToPx(context, 80));
		// Each arrow is 100x80 dp and pinned to its edge of the strip.
		rightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		right = new View(context);
		// onSideClick reads these ids to decide the direction of a click.
		right.setId(R.id.ceiling_right);
		right.setLayoutParams(rightLp);
		right.setBackgroundResource(R.drawable.article_ceiling_nav_right);
		right.setOnClickListener(onSideClick);
		
		RelativeLayout.LayoutParams leftLp = new RelativeLayout.LayoutParams(Util.dipToPx(context, 100), Util.dipToPx(context, 80));
		leftLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		left = new View(context);
		left.setId(R.id.ceiling_left);
		left.setLayoutParams(leftLp);
		left.setBackgroundResource(R.drawable.article_ceiling_nav_left);
		left.setOnClickListener(onSideClick);
		
		RelativeLayout categoriesWrap = new RelativeLayout(context);
		categoriesWrap.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPx(context, 80)));
		categoriesWrap.addView(categories);
		categoriesWrap.addView(right);
		categoriesWrap.addView(left);
		addView(categoriesWrap);
		
		setOrientation(LinearLayout.VERTICAL);
		listWrap = new LinearLayout(context);
		// A zero height with weight 1 makes listWrap take all the height left under the 80dp
		// strip.
		listWrap.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(listWrap);
	}
	
	@Override
	public void setData(ArrayList<HashMap<String, Object>> data) {
		if(data != null){
			this.data = data;
		}
		
		// Resetting cateIndex to -1 makes selecting 0 count as a change. The gallery reports no
		// selection when 0 was already selected, so then the first page is attached below.
		lists.clear();
		cateIndex = -1;
		categoryAdapter.clear();
		for(int i=0; i<this.data.size(); i++){
			categoryAdapter.add((String) (this.data.get(i).get("title")));
			// With uri "a/b", i = 2 and boardIndex 1 this gives
			// "a/b?position=2&board_position=1&fragment=true"; setBoardIndex must run first or
			// board_position is -1.
			String uri = this.data.get(i).get("uri") + "?position=" + i + "&board_position=" + boardIndex + "&fragment=true";
			// The context must be a Base, since the page factory is handed it cast to that type.
			lists.add((View) PageFactory.create((Base) context, uri));
		}
		
		categories.setSelection(0, true);
		// Called with position 0; if the gallery also reports that selection, the cateIndex check
		// makes the second call only refresh the arrows.
		if (categories.getSelectedView() != null) onSelected.onItemSelected(categories, categories.getSelectedView(), 0, 0);
	}
	
	private AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener() {

		// The last highlighted title, whose background is cleared when another is chosen.
		private View selected = null;
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Repeat reports of the same position swap nothing but still update the arrows.
			if(cateIndex != position){
				if(selected != null){
					selected.setBackgroundColor(0);
				}
				view.setBackgroundResource(R.drawable.article_ceiling_selected_bg);
				selected = view;
				
				cateIndex = position;
				listWrap.removeAllViews();
				// Gallery and lists have the same length because setData fills both in one loop.
				View view_list = lists.get(cateIndex);
				if(view_list != null){
					listWrap.addView(view_list, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				}
			}
			
			updateLeftRight();
		}
	};
	
	private OnClickListener onSideClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The arrows are GONE at either end, so a click moves only to a neighbour that exists;
			// an unknown view id reselects the current position.
			int index = cateIndex;
			switch (v.getId()) {
				case R.id.ceiling_left:
					index -= 1;
					break;
					
				case R.id.ceiling_right:
					index += 1;
					break;
			}
			categories.setSelection(index, true);
		}
	};
	
	private void updateLeftRight(){
		// With three categories, cateIndex 0 hides the left arrow and cateIndex 2 hides the right
		// one; both show at 1.
		left.setVisibility(cateIndex > 0 ? View.VISIBLE : View.GONE);
		right.setVisibility(cateIndex < lists.size() - 1 ? View.VISIBLE : View.GONE);
	}
	
	private class CategoryAdapter extends ArrayAdapter<String> {
		public CategoryAdapter() {
			// Resource 0 is never used, because getView builds its own TextView.
			super(context, 0);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view keeps its styling, and only a new one is styled; the text and the
			// 270dp-wide layout params are reset every time.
			TextView cate = (TextView) convertView;
			if(cate == null) {
				cate = new TextView(context);
				cate.setTextColor(Color.WHITE);
				cate.setGravity(Gravity.CENTER);
				cate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			}
			String title = getItem(position);
			cate.setText(title);
			cate.setLayoutParams(new Gallery.LayoutParams(Util.dipToPx(context, 270), LayoutParams.MATCH_PARENT));
			return cate;
		}
	}
}
