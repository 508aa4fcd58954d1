/*
 * Renders a video card on InfoFlowBase, with up to two thumbnails in the left area, each with a
 * play icon overlaid. When the total is exactly one, the title and duration are shown beside the
 * first thumbnail. The show limit is lowered to two, so the base class's badge appears once the
 * total exceeds two.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class InfoFlowVideo extends InfoFlowBase {
	
	private Context context = null;
	
	public InfoFlowVideo(Context context) {
		super(context);
		this.context = context;
	}
	
	public InfoFlowVideo(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public InfoFlowVideo(Context context, HashMap<String, Object> data) {
		this(context);
		setData(data);
	}
	
	public void setData(HashMap<String, Object> data) {
		// This also bounds the loop below, so at most two thumbnails are drawn whatever the list
		// size.
		setMaxShowCount(2);
		setBoardTitle((String)data.get("title"));
		setTotal((Integer)data.get("update_counts"));
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> updates = (ArrayList<HashMap<String, Object>>)data.get("updates");
		
		int padding       = Util.widthDipToPx(context, 8);
		int width         = Util.widthDipToPx(context, 150);
		int height        = Util.widthDipToPx(context, 116);
		int margin_left   = Util.widthDipToPx(context, 24);
		int play_size     = Util.widthDipToPx(context, 46);
		LayoutParams image_lp = null;
		AsyncImageView image  = null;
		for(int i=0; i<getMaxShowCount() && i<updates.size(); ++i) {
			image_lp = new LayoutParams(width, height, Gravity.CENTER_VERTICAL);
			image_lp.leftMargin = margin_left + (width+margin_left)*i;
			
			image = new AsyncImageView(context);
			image.setBackgroundResource(R.drawable.infoflow_video_bg);
			image.setPadding(padding, padding, padding, padding);
			// loadImg receives the unconverted 150 by 116, while the view is sized from the
			// converted pixel values.
			image.loadImg((String)updates.get(i).get("thumbnail"), 150, 116);
			image.setLayoutParams(image_lp);
			getLeftWrap().addView(image);
			
			// play icon centred horizontally over the thumbnail
			LayoutParams play_lp = new LayoutParams(play_size, play_size, Gravity.CENTER_VERTICAL);
			// Example: (150 - 46) / 2 = 52 dp past the tile's left edge, so for tile 0 the icon
			// starts at 24 + 52 = 76 dp.
			play_lp.leftMargin = margin_left + (width+margin_left)*i + (width-play_size)/2;
			android.widget.ImageView  play      = new android.widget.ImageView(context);
			play.setImageResource(R.drawable.video_play);
			play.setLayoutParams(play_lp);
			// The icon is added after its thumbnail, so it draws on top of it in the FrameLayout.
			getLeftWrap().addView(play);
		}
		
		if(getTotal() == 1) {
			LayoutParams title_lp = null;
			TextView title        = null;
			int topMargin         = Util.widthDipToPx(context, 20);
			title_lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL );
			title_lp.leftMargin = width + margin_left + Util.widthDipToPx(context, 16);
			// The title sits 20 dp above centre and the duration 20 dp below, stacking the two
			// lines to the right of the first thumbnail.
			title_lp.topMargin  = -(topMargin);
			
			title = new TextView(context);
			title.setSingleLine(true);
			title.setTextColor(Color.parseColor("#353535"));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			title.setText((String)updates.get(0).get("title"));
			title.setLayoutParams(title_lp);
			title.setEllipsize(TextUtils.TruncateAt.END);
			getLeftWrap().addView(title);
			
			LayoutParams time_lp = null;
			TextView time        = null;
			time_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			time_lp.leftMargin = width + margin_left + Util.widthDipToPx(context, 16);
			time_lp.topMargin  = topMargin;
			
			time = new TextView(context);
			time.setSingleLine(true);
			time.setTextColor(Color.parseColor("#8a8989"));
			time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			time.setText((String)updates.get(0).get("duration"));
			time.setLayoutParams(time_lp);
			getLeftWrap().addView(time);
		}
	}
}
