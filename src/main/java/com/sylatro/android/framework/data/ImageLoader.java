/*
 * Loads and caches bitmaps through an ImageFetcher and keeps raw image bytes as files under a
 * per-package directory on external storage. init must run first: it sets up the fetcher with a
 * memory cache and appends the package name to the download directory that every file method uses.
 * Files are named by the hashCode of their URL or name, so removeCache, check and witeByteToFile
 * all resolve the same path.
 */
package com.sylatro.android.framework.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.example.android.bitmapfun.util.ImageCache;
import com.example.android.bitmapfun.util.ImageFetcher;
import com.example.android.bitmapfun.util.ImageWorker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageLoader {
	
	/**
	 * Holds the external storage root until init adds "/<package>/".
	 */
	private static String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().toString();

	public static final String SD = "mobile";
	public static final String HD = "mobile@2x";
	public static final String SHD = "mobile@4x";

	private static ImageFetcher fetcher = null;
	
	public static interface OnLoadListener {
		public void onLoaded(BitmapDrawable result);
	}
	
	private static ImageCache.ImageCacheParams cacheParams = null;
	
	public static void init(Context context) {
		cacheParams = new ImageCache.ImageCacheParams(context, "");
		cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of
													// app memory

		// The ImageFetcher takes care of loading images into our ImageView
		// children asynchronously
		fetcher = new ImageFetcher(context);
		fetcher.addImageCache(cacheParams);
		fetcher.setImageFadeIn(false);
		// Appended on every call, so a second init would give a doubled package segment.
		DOWNLOAD_DIR = DOWNLOAD_DIR + "/" + context.getPackageName() + "/";
	}
	
	public static Bitmap loadResource(Context context, int resId, int reqWidth, int reqHeight) {
		final Resources res = context.getResources();
		Bitmap bitmap = fetcher.decodeSampledBitmapFromResource(res, resId, reqWidth, reqHeight, fetcher.getImageCache());
		return bitmap;
	}
	
	public static Bitmap loadFile(String filename, int reqWidth, int reqHeight) {
		Bitmap bitmap = fetcher.decodeSampledBitmapFromFile(filename, reqWidth, reqHeight, fetcher.getImageCache());
		return bitmap;
	}
	
	public static void get(String imageUrl, ImageView imageView, int reqWidth, int reqHeight, final OnLoadListener listener) {
		fetcher.loadImage(imageUrl, imageView, reqWidth, reqHeight, new ImageWorker.OnLoadListener() {
			@Override
			public void onLoaded(BitmapDrawable result) {
				if (listener != null) listener.onLoaded(result);
			}
		});
	}
	
	public static String getDownloadDir() {
		return DOWNLOAD_DIR;
	}
	
	public static void removeCache(String url) {
		// File names are url.hashCode() in decimal, so "a" maps to getDownloadDir() + "97"; a
		// negative hash keeps its minus sign.
		File file = new File(getDownloadDir() + url.hashCode());
		if (file.exists()) file.delete();
	}
	
	public static boolean check(String filename) {
		File file = new File(getDownloadDir() + filename.hashCode());
		return file.exists();
	}
	
	public static void setClarity(float scale) {
		com.sylatro.android.libs.bases.Model.IMAGE_TYPE = ImageLoader.SD;
		// Scales of 1.5 and above choose HD (1.5 + 0.5 = 2); lower scales keep SD. SHD is not set
		// here.
		if (scale + 0.5f >= 2) {
			com.sylatro.android.libs.bases.Model.IMAGE_TYPE = ImageLoader.HD;
		}
	}
	
	public static void witeByteToFile(String filename, byte[] body) {
		OutputStream output = null;
		try {
			File dir = new File(ImageLoader.getDownloadDir());
			if(!dir.exists()) {
				// mkdir creates only the last directory level, not missing parents.
				dir.mkdir();
			}
			File file = new File(getDownloadDir() + filename.hashCode());
			
			output = new BufferedOutputStream(new FileOutputStream(file));
			output.write(body, 0, body.length);
		} catch (Exception e) {
	
		} finally {
			// output is null if opening the file failed; the exception from close is then caught.
			try { output.close(); } catch (Exception e) {}
		}
		System.gc();
	}
	
	public static boolean isPhoto(String path) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Reads only the header, so no pixel memory is allocated. outMimeType stays null when the
		// file is missing or is not a decodable image.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		
		return opt.outMimeType != null;
	}

}
