/*
 * An image view that loads its picture from a URL through ImageLoader and passes the loaded bitmap
 * on to an optional listener. It remembers the current URL so that repeated requests for the same
 * address do nothing until release() clears it. The remaining methods are background helpers that
 * accept a resource id, a drawable or a color string.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.sylatro.android.framework.data.ImageLoader;

import org.videolan.vlc.R;

public class AsyncImageView extends ImageView {
	public interface OnCompleteListener {
		public void onComplete(BitmapDrawable bitmap); 
	}

	private String url = null;
	private OnCompleteListener onComplete = null;
	/**
	 * One shared instance is passed to every ImageLoader.get call; it reads onComplete when the
	 * load finishes, so a listener set after loadImg still gets notified.
	 */
	private ImageLoader.OnLoadListener listener = new ImageLoader.OnLoadListener() {
		public void onLoaded(BitmapDrawable bitmap) {
			if(onComplete != null) onComplete.onComplete(bitmap);
		}
	};
	
	/**
	 * Only this constructor and the boolean one with true apply the image_block background; the
	 * attribute-based constructors keep whatever the layout sets.
	 */
	public AsyncImageView(Context context) {
		super(context);
		super.setBackgroundResource(R.drawable.image_block);
	}
	
	public AsyncImageView(Context context, boolean isBlock) {
		super(context);
		if(isBlock) super.setBackgroundResource(R.drawable.image_block);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AsyncImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setOnCompleteListener(OnCompleteListener oncomplete) {
		this.onComplete = oncomplete;
	}
	
	/**
	 * A null URL, or the one already loaded, is ignored; width and height go straight to
	 * ImageLoader.
	 */
	public void loadImg(String url, int width, int height) {
		if(url != null && !url.equals(this.url)) {
			this.url = url;
			ImageLoader.get(url, this, width, height, listener);
		}
	}
	
	/**
	 * The int here is a drawable resource id, not a color; use setBackgroundColor(int) for a color
	 * value.
	 */
	public void setBackground(int background) {
		setBackgroundResource(background);
	}
	public void setBackground(Drawable background) {
		setBackgroundDrawable(background);
	}
	public void setBackground(String background) {
		setBackgroundColor(background);
	}
	
	/**
	 * Color.parseColor accepts strings such as "#ff0000" and throws IllegalArgumentException on
	 * anything it cannot parse.
	 */
	public void setBackgroundColor(String background) {
		setBackgroundColor(Color.parseColor(background));
	}
	public void setBackgroundColor(int background) {
		super.setBackgroundColor(background);
	}
	
	@Override
	public void setBackgroundResource(int background) {
		super.setBackgroundResource(background);
	}
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(background);
	}
	
	public String getUrl() { return this.url; } 
	
	/**
	 * Clearing url lets a later loadImg with the same address load again instead of being skipped.
	 */
	public void release() {
		this.url = null;
		this.setImageDrawable(null);
	}
}
