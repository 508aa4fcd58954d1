/*
 * Builds a comment load bar in code: a thin strip stacked under a horizontal row that holds an
 * icon, a white count badge, a grey total label and a progress spinner. setLoading shows only the
 * spinner, and setFinish shows the icon, badge and total. updateCount returns to the finished
 * state, fills in the texts, and then decides whether the total may stay shown.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylatro.android.libs.bases.DeviceInfo;

import org.videolan.vlc.R;

public class CommentLoadBarView extends LinearLayout {
	
	protected Context context = null;
	protected ImageView icon = null;
	protected TextView count = null;
	protected TextView total = null;
	protected LinearLayout bottom = null;
	protected LinearLayout wrap = null;
	protected ProgressBar progress = null;

	public CommentLoadBarView(Context context) {
		super(context);
		this.context = context;
		initLayout();
	}

	public CommentLoadBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initLayout();
	}	
	
	private void initLayout()
	{
		// Every size goes through DeviceInfo.conversePX with the application context. The cell
		// value is the square used for the badge and spinner, and the icon's height.
		int cell = DeviceInfo.conversePX(context.getApplicationContext(), 25);
		int icon_width = DeviceInfo.conversePX(context.getApplicationContext(), 14);
		int padding = DeviceInfo.conversePX(context.getApplicationContext(), 10);
		int wrap_height = DeviceInfo.conversePX(context.getApplicationContext(), 42);
		this.setOrientation(LinearLayout.VERTICAL);
		wrap = new LinearLayout(context.getApplicationContext());
		wrap.setBackgroundResource(R.drawable.comment_loadbar_bg);
		wrap.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams wrap_lp = new LayoutParams(LayoutParams.MATCH_PARENT, wrap_height);
		wrap.setLayoutParams(wrap_lp);
		wrap.setOrientation(LinearLayout.HORIZONTAL);
		this.addView(wrap, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		bottom = new LinearLayout(context.getApplicationContext());
		bottom.setBackgroundResource(R.drawable.comment_loadbar_bottom);
		int bottom_height = DeviceInfo.conversePX(context.getApplicationContext(), 2);
		this.addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, bottom_height));
		
		icon = new ImageView(context.getApplicationContext());
		icon.setImageResource(R.drawable.comment_load_icon);
		wrap.addView(icon, new LayoutParams(icon_width, cell));
		
		count = new TextView(context.getApplicationContext());
		count.setBackgroundResource(R.drawable.comment_count_icon);
		count.setTextColor(Color.parseColor("#ffffff"));
		count.setGravity(Gravity.CENTER);
		count.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
		wrap.addView(count, new LayoutParams(cell, cell));
		
		total = new TextView(context.getApplicationContext());
		total.setTextColor(Color.parseColor("#9498a1"));
		total.setVisibility(View.GONE);
		total.setGravity(Gravity.CENTER);
		total.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
		wrap.addView(total);
		
		progress = new ProgressBar(context.getApplicationContext());
		// The spinner starts hidden, so a fresh bar shows the icon and an empty badge until
		// setLoading or updateCount is called.
		progress.setVisibility(View.GONE);
		wrap.addView(progress, new LayoutParams(cell,cell));
	}
	
	public void updateCount(int num, int total) {
		// setFinish must run first because it makes the total visible, and the check below then
		// overrides that.
		setFinish();
		count.setText("+"+num);
		this.total.setText("/"+total);
		// Below 20 only the badge shows: updateCount(5, 40) gives "+5" alone, while
		// updateCount(20, 40) gives "+20" followed by "/40".
		if (num < 20) {
			this.total.setVisibility(View.GONE);
		} else this.total.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The badge texts are left untouched, so they reappear unchanged when setFinish or updateCount
	 * runs.
	 */
	public void setLoading() {
		icon.setVisibility(View.GONE);
		count.setVisibility(View.GONE);
		total.setVisibility(View.GONE);
		progress.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the total label whatever its text. Callers that want the under-20 rule must go through
	 * updateCount.
	 */
	public void setFinish() {
		icon.setVisibility(View.VISIBLE);
		count.setVisibility(View.VISIBLE);
		total.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
	}
}
