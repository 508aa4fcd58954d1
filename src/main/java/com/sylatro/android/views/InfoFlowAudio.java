/*
 * Renders an audio card on InfoFlowBase, with up to getMaxShowCount() artwork tiles in a row in
 * the left area. When the total count is exactly one, the track title and artist are also shown
 * beside the single tile. The base class turns the board title and count into its right-side text
 * as setBoardTitle and setTotal are called.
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

public class InfoFlowAudio extends InfoFlowBase {
	
	private Context context = null;
	
	public InfoFlowAudio(Context context) {
		super(context);
		this.context = context;
	}
	
	public InfoFlowAudio(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public InfoFlowAudio(Context context, HashMap<String, Object> data) {
		this(context);
		setData(data);
	}
	
	public void setData(HashMap<String, Object> data) {
		setBoardTitle((String)data.get("title"));
		setTotal((Integer)data.get("update_counts"));
		
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> updates = (ArrayList<HashMap<String, Object>>)data.get("updates");
		
		int padding       = Util.widthDipToPx(context, 4);
		int leftPadding   = Util.widthDipToPx(context, 16);
		int width         = Util.widthDipToPx(context, 122);
		int height        = Util.widthDipToPx(context, 110);
		int margin_left   = Util.widthDipToPx(context, 24);
		LayoutParams image_lp = null;
		AsyncImageView image  = null;
		// Stops at the smaller of the show limit and the list size. Example: with the default
		// limit of 3 and two updates, two tiles are drawn.
		for(int i=0; i<getMaxShowCount() && i<updates.size(); ++i) {
			image_lp = new LayoutParams(width, height, Gravity.CENTER_VERTICAL);
			// All tiles sit in one FrameLayout, so their positions come only from left margins.
			// Tile i starts one gap in, plus i steps of tile-plus-gap; tile 1 starts at 24 + 122 +
			// 24 dp.
			image_lp.leftMargin = margin_left + (width+margin_left)*i;
			
			image = new AsyncImageView(context);
			image.setBackgroundResource(R.drawable.infoflow_audio_bg);
			// The 16 dp left padding is wider than the 4 dp on the other sides, which shifts the
			// artwork right inside its background.
			image.setPadding(leftPadding, padding, padding, padding);
			image.loadImg((String)updates.get(i).get("artwork"), 122, 110);
			image.setLayoutParams(image_lp);
			getLeftWrap().addView(image);
		}
		
		// Text is added only when exactly one update is counted. It is placed 16 dp past the right
		// edge of the first tile.
		if(getTotal() == 1) {
			LayoutParams title_lp = null;
			TextView title        = null;
			int topMargin         = Util.widthDipToPx(context, 20);
			title_lp  = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL );
			title_lp.leftMargin = width + margin_left + Util.widthDipToPx(context, 16);
			// Moving the title up 20 and the artist down 20 from the vertical centre stacks the
			// two lines around the middle of the tile.
			title_lp.topMargin  = -(topMargin);
			
			title = new TextView(context);
			title.setSingleLine(true);
			title.setTextColor(Color.parseColor("#353535"));
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			title.setText((String)updates.get(0).get("title"));
			title.setLayoutParams(title_lp);
			title.setEllipsize(TextUtils.TruncateAt.END);
			getLeftWrap().addView(title);
			
			LayoutParams artist_lp = null;
			TextView artist        = null;
			artist_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL);
			artist_lp.leftMargin = width + margin_left + Util.widthDipToPx(context, 16);
			artist_lp.topMargin  = topMargin;
			
			artist = new TextView(context);
			artist.setSingleLine(true);
			artist.setTextColor(Color.parseColor("#8a8989"));
			artist.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
			artist.setText((String)updates.get(0).get("artist"));
			artist.setLayoutParams(artist_lp);
			getLeftWrap().addView(artist);
		}
	}
}
