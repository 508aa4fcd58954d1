/*
 * Builds one page of an article slider from the item map it is given. setBoardIndex must run
 * first: it looks up the board's id and copies that board's slider theme strings into fields.
 * newItem then reads those fields while it adds a title header, a picture and a description text
 * to the supplied item group, in that order. Backgrounds start from bundled drawables and are then
 * cleared or replaced according to the theme.
 */
package com.sylatro.android.pages.article.displays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.page.Display;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.SliderView;

import java.util.HashMap;

import org.videolan.vlc.R;

public class ArticleSlider extends SliderView implements Display {
	
	/**
	 * Kept as given; only the id looked up from it is used when building items.
	 */
	private int boardIndex = -1;
	private String boardId = null;
	private Context context = null;
	/**
	 * Background mode for each item: "transparent" clears it, "image" loads item_bg_img, and any
	 * other value keeps the default drawable.
	 */
	private String item_bg = null;
	private String item_bg_img = null;
	private String header_bg = null;
	private String header_bg_img = null;
	private String title_color = null;
	private String description_color = null;
	
	public ArticleSlider(Context context) {
		super(context);
		this.context = context;
	}

	public ArticleSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ArticleSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	public void setBoardIndex(int index) {
		boardIndex = index;
		// The index must address an existing board entry, and its "id" value must be a String or
		// the cast fails.
		boardId = (String) M4App.boards.get(index).get("id");
		// Every theme lookup goes through the board id, so the id must have an entry in the themes
		// table.
		item_bg = M4App.themes.get(boardId).get("slider_background");
		item_bg_img = M4App.themes.get(boardId).get("slider_background_image");
		header_bg = M4App.themes.get(boardId).get("slider_header_background");
		header_bg_img = M4App.themes.get(boardId).get("slider_header_background_image");
		title_color = M4App.themes.get(boardId).get("slider_header_text");
		description_color = M4App.themes.get(boardId).get("slider_description_text");
	}


	@Override
	public void newItem(final ViewGroup item, HashMap<String, Object> data, int position) {
		// The default drawable is set first, so a theme value other than the two keywords leaves
		// it in place.
		item.setBackgroundResource(R.drawable.article_slider_item_bg);
		if("transparent".equals(item_bg)){
			item.setBackgroundColor(0);
		}else if("image".equals(item_bg)){
			// Loading is asynchronous: the item shows the default drawable until onLoaded swaps in
			// the image, which is requested at full screen size.
			ImageLoader.get(item_bg_img, null, Util.getScreenWidth(context), Util.getScreenHeight(context), new ImageLoader.OnLoadListener() {
				@Override
				public void onLoaded(BitmapDrawable drawable) {
					item.setBackgroundDrawable(drawable);
				}
			});
		}
		
		final TextView title = new TextView(context);
		title.setSingleLine(true);
		title.setText((String) data.get("title"));
		title.setGravity(Gravity.CENTER_VERTICAL);
		// Color.parseColor fails on a null or malformed string, so setBoardIndex must have filled
		// title_color before any item is built.
		title.setTextColor(Color.parseColor(title_color));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		title.setBackgroundResource(R.drawable.article_slider_item_header_bg);
		title.setPadding(Util.dipToPx(context, 20), 0, Util.dipToPx(context, 20), 0);
		// The header is a fixed 70dp tall, and setSingleLine keeps a long title to a single line.
		item.addView(title, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPx(context, 70)));
		// The header background follows the same keyword rule as the item background, using
		// header_bg_img for "image".
		if("transparent".equals(header_bg)){
			title.setBackgroundColor(0);
		}else if("image".equals(header_bg)){
			ImageLoader.get(header_bg_img, null, Util.getScreenWidth(context), Util.getScreenHeight(context), new ImageLoader.OnLoadListener() {
				@Override
				public void onLoaded(BitmapDrawable drawable) {
					title.setBackgroundDrawable(drawable);
				}
			});
		}
		
		// The picture is 80% of the screen width, for example 864 px on a 1080 px screen; this
		// value is both the URL suffix and the view height.
		int pSize = (int) (Util.getScreenWidth(context) * 0.8);
		AsyncImageView picture = new AsyncImageView(context);
		picture.setBackgroundColor(0);
		picture.loadImg(data.get("picture") + "/" + pSize, Util.getScreenWidth(context), Util.getScreenWidth(context));
		item.addView(picture, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pSize));
		
		// One 10dp value pads all four sides of the description.
		int padding = Util.dipToPx(context, 10);
		TextView desc = new TextView(context);
		desc.setText((String) data.get("headline"));
		desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		desc.setPadding(padding, padding, padding, padding);
		desc.setTextColor(Color.parseColor(description_color));
		item.addView(desc, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}
}
