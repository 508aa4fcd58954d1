package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Replacement for android-viewbadger's BadgeView (the library is not served): a small text badge
 * drawn over a corner of its target view. The target is wrapped in a FrameLayout that takes its
 * place and size; the badge stays hidden until show().
 */
public class BadgeView extends TextView {
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_RIGHT = 4;

	private final GradientDrawable background = new GradientDrawable();
	private int position = POSITION_TOP_RIGHT;
	/**
	 * The margins start at 0 here. The library's badge starts with a few dp of margin.
	 */
	private int horizontalMargin = 0;
	private int verticalMargin = 0;

	public BadgeView(Context context, View target) {
		super(context);
		background.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
		background.setColor(Color.RED);
		setBackgroundDrawable(background);
		setTextColor(Color.WHITE);
		setVisibility(View.GONE);
		if (target != null && target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			parent.removeView(target);
			FrameLayout container = new FrameLayout(context);
			parent.addView(container, index, params);
			container.addView(target, new FrameLayout.LayoutParams(-1, -1));
			container.addView(this, new FrameLayout.LayoutParams(-2, -2));
		}
	}

	public void setBadgePosition(int position) {
		this.position = position;
	}

	public void setBadgeBackgroundColor(int color) {
		background.setColor(color);
	}

	public void setBadgeMargin(int margin) {
		setBadgeMargin(margin, margin);
	}

	public void setBadgeMargin(int horizontal, int vertical) {
		horizontalMargin = horizontal;
		verticalMargin = vertical;
	}

	public void show() {
		if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
			// Only bottom-right and top-right are placed here: any other position, such as the
			// library's left or centre ones, ends up at top-right with no vertical margin.
			lp.gravity = Gravity.RIGHT | (position == POSITION_BOTTOM_RIGHT ? Gravity.BOTTOM : Gravity.TOP);
			lp.setMargins(0, position == POSITION_TOP_RIGHT ? verticalMargin : 0, horizontalMargin,
					position == POSITION_BOTTOM_RIGHT ? verticalMargin : 0);
			setLayoutParams(lp);
		}
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
