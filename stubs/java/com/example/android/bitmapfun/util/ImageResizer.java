package com.example.android.bitmapfun.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Replacement for bitmapfun's image resizer (the library is not served): decodes resources and
 * files scaled down by a power of two to about the requested size, through the memory cache.
 */
public class ImageResizer extends ImageWorker {

	public ImageResizer(Context context) {
		super(context);
	}

	public static ImageCache getImageCache() {
		return imageCache;
	}

	@Override
	protected Bitmap processBitmap(String filename, int reqWidth, int reqHeight) {
		return decodeSampledBitmapFromFile(filename, reqWidth, reqHeight, null);
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight, ImageCache cache) {
		String key = "res:" + resId + "#" + reqWidth + "x" + reqHeight;
		BitmapDrawable cached = cache == null ? null : cache.getBitmapFromMemCache(key);
		if (cached != null) return cached.getBitmap();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeResource(res, resId, options);
		// Here the decoded bitmap is stored in the given memory cache under a key built from the
		// resource and the requested size. In bitmapfun, the cache is used only to find a bitmap
		// to reuse for the decode.
		if (cache != null && bitmap != null) cache.addBitmapToCache(key, new BitmapDrawable(res, bitmap));
		return bitmap;
	}

	/**
	 * The cache argument is ignored here. bitmapfun uses it to find a bitmap to reuse for the
	 * decode.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight, ImageCache cache) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filename, options);
	}

	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
		while (options.outHeight / (inSampleSize * 2) >= reqHeight && options.outWidth / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
