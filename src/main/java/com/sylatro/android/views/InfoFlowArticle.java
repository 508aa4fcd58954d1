/*
 * Shows an article card on top of InfoFlowBase, with a two-line title in the left area and one
 * 114-by-114 picture in the right area. Both come from the first entry of the "updates" list. The
 * base class's right-side text is hidden for this card, so the board title and count it computes
 * are not shown.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class InfoFlowArticle extends InfoFlowBase {
	
	private Context  context = null;
	
	private TextView title   = null;
	
	public InfoFlowArticle(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public InfoFlowArticle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public InfoFlowArticle(Context context, HashMap<String, Object> data) {
		this(context);
		setData(data);
	}
	
	private void init() {
		title = new TextView(context);
		title.setMaxLines(2);
		title.setTextColor(Color.parseColor("#353535"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setPadding(Util.widthDipToPx(context, 24), 0, Util.widthDipToPx(context, 24), 0);
		// The title fills the width of the left wrap and is centred vertically, with 24 dp side
		// padding keeping it off the edges.
		getLeftWrap().addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
	}
	
	public void setData(HashMap<String, Object> data) {
		// Requires an Integer under "update_counts", because a missing value fails when unboxed.
		// Also requires a non-empty "updates" list, since element 0 is read.
		setBoardTitle((String)data.get("title"));
		setTotal((Integer)data.get("update_counts"));
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> updates = (ArrayList<HashMap<String, Object>>)data.get("updates");
		
		title.setText((String)updates.get(0).get("title"));
		
		getRightText().setVisibility(View.GONE);
		
		int padding = Util.widthDipToPx(context, 6);
		int size    = Util.widthDipToPx(context, 114);
		LayoutParams image_lp = new LayoutParams(size, size, Gravity.CENTER);
		
		AsyncImageView image = new AsyncImageView(context);
		image.setBackgroundResource(R.drawable.infoflow_photo_bg);
		image.setPadding(padding, padding, padding, padding);
		// loadImg receives the raw 114 sizes, while the view itself is sized from the converted
		// pixel value.
		image.loadImg((String)updates.get(0).get("picture"), 114, 114);
		image.setLayoutParams(image_lp);
		getRightWrap().addView(image);
	}
}
