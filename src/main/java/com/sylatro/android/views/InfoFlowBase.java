/*
 * Provides the shared frame for the info-flow cards: a horizontal row split into a left and a
 * right FrameLayout, plus a right-aligned TextView in the right area. Subclasses fill the wraps
 * through the getters and call setBoardTitle, setTotal and setMaxShowCount, each of which
 * recomputes the right text. That text is the board title while the total fits within the show
 * limit. Once the total exceeds the limit, it becomes a badge showing the hidden count.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;

import org.videolan.vlc.R;

public class InfoFlowBase extends FrameLayout
                          implements View.OnClickListener {
	
	private int         total          = 0;
	
	private FrameLayout    left_wrap      = null;
	private FrameLayout    right_wrap     = null;
	private LinearLayout   main_wrap      = null;
	
	private Context        context        = null;
	
	/**
	 * The same default limit sets the badge threshold here and the bound of the subclasses' tile
	 * loops.
	 */
	private int         max_show_count = 3;
	private String      board_title = null;
	
	private TextView   right_text  = null;
	
	public InfoFlowBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public InfoFlowBase(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	private void init() {
		main_wrap = new LinearLayout(context);
		addView(main_wrap, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		left_wrap = new FrameLayout(context);
		LinearLayout.LayoutParams left_wrap_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		main_wrap.addView(left_wrap,  left_wrap_lp);
		
		right_wrap = new FrameLayout(context);
		// Both wraps are MATCH_PARENT in a horizontal row, so the overflow is taken back by
		// weight. The left wrap ends up with about three quarters of the width and the right wrap
		// about one quarter.
		LinearLayout.LayoutParams right_wrap_lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 3f);
		main_wrap.addView(right_wrap, right_wrap_lp);
		
		LayoutParams right_text_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		right_text = new TextView(context);
		right_text.setSingleLine(true);
		right_text.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		right_text.setPadding(Util.widthDipToPx(context, 24), 0, Util.widthDipToPx(context, 24), 0);
		right_text.setEllipsize(TextUtils.TruncateAt.END);
		right_wrap.addView(right_text, right_text_lp);
		
		initRightText();
	}
	
	/**
	 * No click listener exists until this runs; afterwards, taps reach the empty onClick below
	 * unless a subclass overrides it.
	 */
	protected void applyClickListener() {
		setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
	}
	
	public void initRightText() {
		right_text.setTextColor(Color.parseColor("#8a8989"));
		right_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
	}
	
	private void updateRightText() {
		String  text  = board_title;
		// Example: a total of 5 with a limit of 3 shows "2", while a total of 3 keeps the board
		// title.
		if(total > max_show_count) {
			// show the count of hidden items on a badge pushed past the right edge
			text = String.valueOf(total-max_show_count);
			int  margin   = Util.widthDipToPx(context, 56);
			
			LayoutParams lp = null;
			lp = (LayoutParams)right_text.getLayoutParams();
			// A negative 56 dp right margin pushes the badge past the right edge, and the equal
			// extra right padding keeps its text in the visible part.
			lp.rightMargin = -margin;
			right_text.setLayoutParams(lp);
			
			right_text.setBackgroundResource(R.drawable.left_scroll_menu_large);
			right_text.setPadding(right_text.getPaddingLeft(), 0, 
					right_text.getPaddingRight()+margin, 0);
			
			LayoutParams shadow_lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			ImageView  shadow      = new ImageView(context);
			shadow.setImageResource(R.drawable.left_scroll_menu_shadow);
			// Each call that takes this branch adds one more shadow view and adds the margin to
			// the padding again.
			right_wrap.addView(shadow, shadow_lp);
		}
		// Text is set after the branch, so the badge count or the title replaces whatever was
		// shown before.
		right_text.setText(text);
	}
	
	public void setMaxShowCount(int max_show_count) {
		this.max_show_count = max_show_count;
		updateRightText();
	}
	
	public int getMaxShowCount() {
		return max_show_count;
	}
	
	public void setTotal(int total) {
		this.total = total;
		updateRightText();
	}
	
	public int getTotal() {
		return total;
	}
	
	public void setBoardTitle(String board_title) {
		this.board_title = board_title;
		updateRightText();
	}
	
	public String getBoardTitle() {
		return board_title;
	}
	
	public FrameLayout getLeftWrap() {
		return left_wrap;
	}
	
	public FrameLayout getRightWrap() {
		return right_wrap;
	}
	
	public LinearLayout getMainWrap() {
		return main_wrap;
	}
	
	public TextView getRightText() {
		return right_text;
	}
}
