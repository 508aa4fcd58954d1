package com.sylatro.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * The screens' content area. It reports the soft keyboard, seen as its own height shrinking or
 * growing back at the same width, to every listener that has been set: the page and the reply box
 * on it both listen.
 */
public class SectionLayout extends LinearLayout {
	/**
	 * Negative values, so they can't be mistaken for a height.
	 */
	private static final int KEYBOARD_HIDE = -2;
	private static final int KEYBOARD_SHOW = -3;

	public interface OnKeyboardStateChangeListener {
		void onKeyBoardStateChange(int state);
	}

	private final ArrayList<OnKeyboardStateChangeListener> listeners = new ArrayList<OnKeyboardStateChangeListener>();

	public SectionLayout(Context context) {
		super(context);
	}

	public SectionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardStateChangeListener(OnKeyboardStateChangeListener listener) {
		// Null and repeated listeners are ignored. None is ever removed.
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Nothing is reported for the first layout (old height 0), for a width change such as a
		// rotation, or when the height is unchanged.
		if (oldh == 0 || w != oldw || h == oldh) return;
		int state = h < oldh ? KEYBOARD_SHOW : KEYBOARD_HIDE;
		// Walks a copy, so a listener may add listeners while it is being told.
		for (OnKeyboardStateChangeListener listener : new ArrayList<OnKeyboardStateChangeListener>(listeners)) {
			listener.onKeyBoardStateChange(state);
		}
	}
}
