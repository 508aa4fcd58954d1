package com.sylatro.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal strip of category tabs at the top of the ceiling display.
 */
@SuppressWarnings("deprecation")
public class GalleryView extends Gallery {

	public GalleryView(Context context) {
		super(context);
	}

	/**
	 * This constructor is needed to inflate the view from a layout.
	 */
	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
