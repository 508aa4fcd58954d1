package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Replacement for bitmapfun's image fetcher (the library is not served): downloads the image at a
 * URL with a plain GET, keeps its bytes in the disk cache, and decodes it from there. An image
 * already on disk is not downloaded again.
 */
public class ImageFetcher extends ImageResizer {

	public ImageFetcher(Context context) {
		super(context);
	}

	@Override
	protected Bitmap processBitmap(String url, int reqWidth, int reqHeight) {
		File file = imageCache.getDiskFile(url);
		try {
			if (!file.exists()) download(url, file);
			return decodeSampledBitmapFromFile(file.getPath(), reqWidth, reqHeight, null);
		} catch (Exception e) {
			return null;
		}
	}

	private static void download(String url, File file) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		try {
			if (connection.getResponseCode() != 200) throw new Exception("HTTP " + connection.getResponseCode());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > -1;) body.write(buffer, 0, n);
			in.close();
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			out.write(body.toByteArray());
			out.close();
		} finally {
			connection.disconnect();
		}
	}
}
