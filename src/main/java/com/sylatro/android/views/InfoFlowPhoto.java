/*
 * Renders a photo card on InfoFlowBase, with up to getMaxShowCount() square thumbnails laid out
 * left to right in the left area. When the total is exactly one, a single-line description is
 * shown beside the first thumbnail. The board title and count go through the base setters, which
 * update the right text.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class InfoFlowPhoto extends InfoFlowBase {
	
	private Context context = null;
	
	public InfoFlowPhoto(Context context) {
		super(context);
		this.context = context;
	}
	
	public InfoFlowPhoto(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public InfoFlowPhoto(Context context, HashMap<String, Object> data) {
		this(context);
		setData(data);
	}
	
	public void setData(HashMap<String, Object> data) {
		setBoardTitle((String)data.get("title"));
		// Requires an Integer under "update_counts" and a list under "updates". Entries supply
		// "thumbnail", plus "description" when there is a single update.
		setTotal((Integer)data.get("update_counts"));
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> updates = (ArrayList<HashMap<String, Object>>)data.get("updates");
		
		int padding     = Util.widthDipToPx(context, 6);
		int size        = Util.widthDipToPx(context, 114);
		int margin_left = Util.widthDipToPx(context, 24);
		LayoutParams image_lp = null;
		AsyncImageView image  = null;
		for(int i=0; i<getMaxShowCount() && i<updates.size(); ++i) {
			image_lp = new LayoutParams(size, size, Gravity.CENTER_VERTICAL);
			// Squares are 114 dp with 24 dp gaps. Example: thumbnail 2 starts at 24 + 2 × (114 +
			// 24) = 300 dp.
			image_lp.leftMargin = margin_left + (size+margin_left)*i;
			
			image = new AsyncImageView(context);
			image.setBackgroundResource(R.drawable.infoflow_photo_bg);
			image.setPadding(padding, padding, padding, padding);
			image.loadImg((String)updates.get(i).get("thumbnail"), 114, 114);
			image.setLayoutParams(image_lp);
			getLeftWrap().addView(image);
		}
		
		if(getTotal() == 1) {
			LayoutParams desc_lp = null;
			TextView desc        = null;
			desc_lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL );
			// The description starts 16 dp past the first thumbnail's right edge and is centred
			// vertically with it.
			desc_lp.leftMargin = size + margin_left + Util.widthDipToPx(context, 16);
			
			desc = new TextView(context);
			desc.setSingleLine(true);
			desc.setTextColor(Color.parseColor("#353535"));
			desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			desc.setText((String)updates.get(0).get("description"));
			desc.setLayoutParams(desc_lp);
			getLeftWrap().addView(desc);
		}
	}
}
