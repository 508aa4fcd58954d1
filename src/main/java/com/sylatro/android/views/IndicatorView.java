/*
 * Draws a row of indicator dots, one ImageView per position. The dot at the current index shows
 * the "on" drawable and the rest show the "off" drawable. Changing the total or the drawables
 * rebuilds every dot and then reapplies the remembered index, so the selection survives a rebuild
 * while it is still in range.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.sylatro.android.libs.bases.DeviceInfo;

import org.videolan.vlc.R;

public class IndicatorView extends LinearLayout {
	
	private Context context = null;
	
	private android.widget.ImageView[] indicators = null;
	private int                total             = 0;
	private int                index             = 0;
	private int                resource_on       = R.drawable.indicator_on;
	private int                resource_off      = R.drawable.indicator_off;
	
	public IndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public IndicatorView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public IndicatorView(Context context, int total) {
		this(context);
		setTotal(total);
	}
	
	private void init() {
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		setGravity(Gravity.CENTER_VERTICAL);
		// Total is still 0 here, so no dots exist and setIndex(0) is out of range; nothing is
		// highlighted until setTotal supplies a count.
		createIndicators();
		setIndex(0);
	}
	
	public void createIndicators() {
		removeAllViews();
		indicators = new android.widget.ImageView[total];
		
		int margins = DeviceInfo.conversePX(context, 2);
		// A single LayoutParams object is passed to every addView, so all dots share the same
		// margin on all four sides.
		LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); 
		lp.setMargins(margins, margins, margins, margins);
		
		for(int i=0; i<total; ++i) {
			indicators[i] = new android.widget.ImageView(context);
			indicators[i].setImageResource(resource_off);
			addView(indicators[i], lp);
		}
	}
	
	public void setTotal(int total) {
		this.total = total;
		createIndicators();
		// Rebuilt dots all start off, and this re-highlights the kept index. Example: index 3 with
		// the total shrunk to 2 leaves no dot lit while index stays 3.
		setIndex(index);
	}
	
	public void setIndex(int index) {
		if(index >= 0 && index < total) {
			// Clears the old dot first; this.index can be out of range after total shrank, in
			// which case there is no old dot to clear.
			if(this.index < total) indicators[this.index].setImageResource(resource_off);
			this.index = index;
			indicators[this.index].setImageResource(resource_on);
		}
	}
	
	public void setResource(int resource_on, int resource_off) {
		this.resource_on = resource_on;
		this.resource_off = resource_off;
		createIndicators();
		setIndex(index);
	}
}
