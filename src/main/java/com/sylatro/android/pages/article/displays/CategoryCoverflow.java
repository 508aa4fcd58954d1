/*
 * Turns the cover-flow base into a category display that opens a list pane for the chosen
 * category. The constructors build a header holding an icon and a title once. setBoardIndex
 * applies the board's grid theme to that header, the inherited layout and the inherited title and
 * description views. setData creates one page per category, and buildPopList refills layout with
 * the header, the category's icon and title, and its page.
 */
package com.sylatro.android.pages.article.displays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Display;
import com.sylatro.android.framework.page.PageFactory;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.CoverFlowLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class CategoryCoverflow extends CoverFlowLayout implements Display {
	
	private int boardIndex = -1;
	private Context context = null;
	private TextView listTitle = null;
	private LinearLayout header = null;
	private AsyncImageView icon = null;

	/**
	 * One page per distinct uri, filled by setData and read by buildPopList.
	 */
	private HashMap<String, View> lists = new HashMap<String, View>();
	
	public CategoryCoverflow(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CategoryCoverflow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	private void init() {
		// The default background, which setBoardIndex may clear or replace.
		layout.setBackgroundResource(R.drawable.article_slider_item_bg);
		
		int padding = Util.dipToPx(context, 10);
		header = new LinearLayout(context);
		header.setGravity(Gravity.CENTER_VERTICAL);
		header.setPadding(padding, padding, padding, padding);
		header.setBackgroundResource(R.drawable.article_slider_item_header_bg);

		// 60dp in pixels; buildPopList reads this width back from the icon's layout params to size
		// its image request.
		int size = Util.dipToPx(context, 60);
		icon = new AsyncImageView(context);
		header.addView(icon, new ViewGroup.LayoutParams(size, size));
		listTitle = new TextView(context);
		listTitle.setPadding(padding*2, 0, 0, 0);
		listTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		// A fixed colour until setBoardIndex applies the theme's header text colour.
		listTitle.setTextColor(Color.parseColor("#353535"));
		header.addView(listTitle, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	
	@Override
	public void setBoardIndex(int index) {
		boardIndex = index;
		
		String boardId = (String) M4App.boards.get(boardIndex).get("id");
		String grid_background = M4App.themes.get(boardId).get("grid_background");
		String grid_header_background = M4App.themes.get(boardId).get("grid_header_background");
		// Color.parseColor fails on a missing or malformed theme value, so the board's theme must
		// define all three text colours.
		listTitle.setTextColor(Color.parseColor(M4App.themes.get(boardId).get("grid_header_text")));
		title.setTextColor(Color.parseColor(M4App.themes.get(boardId).get("category_item_title_text")));
		description.setTextColor(Color.parseColor(M4App.themes.get(boardId).get("category_item_description_text")));
		
		// "transparent" clears the background, "image" loads it asynchronously, and any other
		// value keeps the default drawable.
		if("transparent".equals(grid_background)){
			layout.setBackgroundColor(0);
		}else if("image".equals(grid_background)){
			ImageLoader.get(M4App.themes.get(boardId).get("grid_background_image"), null, Util.getScreenWidth(context), Util.getScreenHeight(context), new ImageLoader.OnLoadListener() {
				@Override
				public void onLoaded(BitmapDrawable drawable) {
					layout.setBackgroundDrawable(drawable);
				}
			});
		}
		
		if("transparent".equals(grid_header_background)){
			header.setBackgroundColor(0);
		}else if("image".equals(grid_header_background)){
			ImageLoader.get(M4App.themes.get(boardId).get("grid_header_background_image"), null, Util.getScreenWidth(context), Util.getScreenHeight(context), new ImageLoader.OnLoadListener() {
				@Override
				public void onLoaded(BitmapDrawable drawable) {
					header.setBackgroundDrawable(drawable);
				}
			});
		}
	}
	
	@Override
	public void setData(ArrayList<HashMap<String, Object>> data) {
		// The base class receives the data first; null data skips page creation and leaves the
		// existing pages in place.
		super.setData(data);
		if(data != null){
			for(int i=0; i<data.size(); i++){
				String uri = (String) data.get(i).get("uri");
				// Pages are keyed by uri, so two categories with the same uri share the last page
				// created.
				View view = (View) PageFactory.create((Base) context, uri + "?position=" + i + "&board_position=" + boardIndex + "&fragment=true");
				lists.put(uri, view);
			}
		}
	}

	@Override
	protected void buildPopList(int position, HashMap<String, Object> data) {
		// Clearing first matters because the same header instance is re-added on every call, and a
		// view cannot be added while it still has a parent.
		layout.removeAllViews();
		layout.addView(header, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		int size = icon.getLayoutParams().width;
		// With a 120 px icon the picture URL ends in "/120" and the image is requested at 120x120.
		icon.loadImg(data.get("picture")+"/"+size, size, size);
		listTitle.setText((String) data.get("title"));
		String uri = (String) data.get("uri");
		// With no page for this uri, only the header is shown.
		View list = lists.get(uri);
		if(list != null){
			// A zero height with weight 1 asks for the space below the header.
			layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

}
