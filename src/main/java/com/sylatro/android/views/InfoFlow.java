/*
 * Builds a vertical container with three nested layouts; the middle one is a vertical layout
 * holding a title TextView above a subtitle TextView.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoFlow extends LinearLayout {

	private RelativeLayout level1;
	private LinearLayout level2;
	private RelativeLayout level3;
	
	private ImageView type;
	private TextView title;
	private TextView subTitle;
	
	public InfoFlow(Context context) {
		super(context);
		init();
	}

	private void init() {
		this.setOrientation(LinearLayout.VERTICAL);
		
		level1 = new RelativeLayout(getContext());
		
		level2 = new LinearLayout(getContext());
		// Vertical orientation stacks subTitle beneath title in the order they are added.
		level2.setOrientation(LinearLayout.VERTICAL);
		
		level3 = new RelativeLayout(getContext());

		// title and subTitle are created here before being added.
		title = new TextView(getContext());
		subTitle = new TextView(getContext());
		level2.addView(title);
		level2.addView(subTitle);
	}
}
