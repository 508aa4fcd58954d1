/*
 * A vertical, centred LinearLayout that stacks an AsyncImageView above a single-line title
 * TextView; both constructors build the two children through init. The other methods pass calls
 * through to those children: icon size and image, title text, colour and size, and title
 * visibility. hasTitle records the visibility chosen through setHasTitle.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconView extends LinearLayout {
	private Context context			= null;
	/**
	 * Both stay WRAP_CONTENT until setIconSize is called.
	 */
	private int iconWidth			= LayoutParams.WRAP_CONTENT;
	private int iconHeight			= LayoutParams.WRAP_CONTENT;
	private TextView title			= null;
	private AsyncImageView icon		= null;
	private boolean hasTitle		= true;
	
	public IconView(Context context) {
		super(context);
		
		this.context = context;
		
		init();
	}

	public IconView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		init();
	}
	
	private void init() {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		
		// The children are built with the application context rather than the context passed in.
		icon = new AsyncImageView(context.getApplicationContext());
		icon.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
		icon.setScaleType(android.widget.ImageView.ScaleType.CENTER_CROP);
		addView(icon);
		
		title = new TextView(context.getApplicationContext());
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		title.setSingleLine(true);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		title.setTextColor(Color.parseColor("#353535"));
		title.setGravity(Gravity.CENTER);
		addView(title);
	}
	
	public void setIconSize(int size) {
		setIconSize(size, size);
	}
	
	/**
	 * Replaces the icon's layout params outright, so any weight or margin set on them earlier is
	 * lost.
	 */
	public void setIconSize(int width, int height) {
		iconWidth = width;
		iconHeight = height;

		icon.setLayoutParams(new LinearLayout.LayoutParams(iconWidth, iconHeight));
	}

	public AsyncImageView getIcon() {
		return icon;
	}
	
	public String getIconUrl() {
		return icon.getUrl();
	}
	
	public void setIcon(int res) {
		icon.setImageResource(res);
	}
	
	/**
	 * field is ignored; value is loaded as the image URL with the arguments 100 and 100.
	 */
	public void setIcon(String field, String value) {	
		icon.loadImg(value, 100, 100);
	}
	
	public TextView getTitle() {
		return title;
	}
	
	public String getTitleString() {
		return title.getText().toString();
	}
	
	public void setTitle(String title) {
		this.title.setText(title);
	}
	
	public void setTitleColor(String color) {
		title.setTextColor(Color.parseColor(color));
	}
	
	public void setTitleColor(int color) {
		title.setTextColor(color);
	}
	
	public void setTitleSize(int size) {
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
	
	public void hideTitle() {
		title.setVisibility(View.GONE);
	}
	
	public void showTitle() {
		title.setVisibility(View.VISIBLE);
	}
	
	private void toggleTitle() {
		if (hasTitle) {
			showTitle();
		} else {
			hideTitle();
		}
	}
	
	/**
	 * Records the flag and applies it at once. hideTitle and showTitle change visibility without
	 * updating hasTitle, so hasTitle() only reflects this setter.
	 */
	public void setHasTitle(boolean hasTitle) {
	   this.hasTitle = hasTitle;
		toggleTitle();
	}
	
	public boolean hasTitle() {
	   return hasTitle; 
	}
}
