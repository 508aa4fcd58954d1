package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;

/**
 * Replacement for bitmapfun's image cache (the library is not served): decoded images in memory,
 * downloaded bytes on disk. The disk folder is the app's download folder on external storage
 * (external storage / package name), each file named by the hash code of its URL, as the app's
 * ImageLoader expects when it checks for or removes an image.
 */
public class ImageCache {

	public static class ImageCacheParams {
		public File diskCacheDir;
		/** In kilobytes, as sizeOf counts: 4 MB unless a share of the heap is set. */
		public int memCacheSize = 4 * 1024;

		public ImageCacheParams(Context context, String uniqueName) {
			diskCacheDir = new File(new File(Environment.getExternalStorageDirectory(), context.getPackageName()), uniqueName);
		}

		/**
		 * Takes any share without a range check, unlike bitmapfun, which throws for a share out of
		 * bounds.
		 */
		public void setMemCacheSizePercent(float percent) {
			long heapKilobytes = Runtime.getRuntime().maxMemory() / 1024;
			memCacheSize = (int) (heapKilobytes * percent);
		}
	}

	private final LruCache<String, BitmapDrawable> memory;
	public final File diskCacheDir;

	public ImageCache(ImageCacheParams params) {
		diskCacheDir = params.diskCacheDir;
		memory = new LruCache<String, BitmapDrawable>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}
		};
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		return memory.get(key);
	}

	public void addBitmapToCache(String key, BitmapDrawable value) {
		if (key != null && value != null) memory.put(key, value);
	}

	public File getDiskFile(String url) {
		return new File(diskCacheDir, String.valueOf(url.hashCode()));
	}
}
