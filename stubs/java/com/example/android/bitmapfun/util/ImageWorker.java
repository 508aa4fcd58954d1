package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for bitmapfun's image worker (the library is not served): loads an image off the
 * main thread, then sets it on the view and tells the listener on the main thread. The listener
 * gets null when the image can't be had.
 */
public abstract class ImageWorker {

	public interface OnLoadListener {
		void onLoaded(BitmapDrawable result);
	}

	private static final ExecutorService executor = Executors.newFixedThreadPool(2);
	private static final Handler main = new Handler(Looper.getMainLooper());
	/** The URL each view waits for, kept off the view's tag, which the app's own code uses. */
	private static final Map<ImageView, String> pending = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	protected final Context context;
	protected static ImageCache imageCache = null;
	protected boolean fadeIn = true;

	protected ImageWorker(Context context) {
		this.context = context.getApplicationContext();
	}

	public void addImageCache(ImageCache.ImageCacheParams params) {
		imageCache = new ImageCache(params);
	}

	/**
	 * Only stored: images are set at once here, while bitmapfun fades them in.
	 */
	public void setImageFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	protected abstract Bitmap processBitmap(String url, int reqWidth, int reqHeight);

	public void loadImage(final String url, final ImageView imageView, final int reqWidth, final int reqHeight, final OnLoadListener listener) {
		if (url == null) return;
		final String key = url + "#" + reqWidth + "x" + reqHeight;
		if (imageView != null) pending.put(imageView, url);
		BitmapDrawable cached = imageCache == null ? null : imageCache.getBitmapFromMemCache(key);
		if (cached != null) {
			deliver(cached, imageView, listener);
			return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = processBitmap(url, reqWidth, reqHeight);
				final BitmapDrawable result = bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
				if (imageCache != null) imageCache.addBitmapToCache(key, result);
				main.post(new Runnable() {
					@Override
					public void run() {
						// A view reused for another URL meanwhile keeps its new image.
						if (imageView != null && !url.equals(pending.get(imageView))) return;
						deliver(result, imageView, listener);
					}
				});
			}
		});
	}

	private void deliver(BitmapDrawable result, ImageView imageView, OnLoadListener listener) {
		if (imageView != null && result != null) imageView.setImageDrawable(result);
		if (listener != null) listener.onLoaded(result);
	}
}
