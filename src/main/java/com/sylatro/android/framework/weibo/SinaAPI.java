/*
 * Calls Sina Weibo's API without holding up the caller. get and post each build the request on the
 * calling thread, then start a new thread for the Http call. The listener built by answer() turns
 * Http's callbacks into SinaAPIListener calls, and posts each one to the main looper through the
 * one shared Handler. A reply is parsed as JSON on the worker thread. Timeouts and transport
 * errors reach onException as a text message.
 */
package com.sylatro.android.framework.weibo;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Calls Sina Weibo's REST API (version 2) off the main thread and answers on the main thread: the
 * JSON reply, Weibo's error code (or the HTTP status when the reply has none), or the failure.
 */
public class SinaAPI {
	public static final String API_SERVER = "https://api.weibo.com/2/";

	public interface SinaAPIListener {
		void onException(String exception);

		void onError(int errorCode);

		void onCompelete(JSONObject json);
	}

	private static final Handler main = new Handler(Looper.getMainLooper());

	public static void get(String api, HashMap<String, String> params, SinaAPIListener listener) {
		// Uri.Builder encodes each parameter, so a value of "b c" under key "a" adds "?a=b%20c" to
		// API_SERVER + api.
		final Uri.Builder url = Uri.parse(API_SERVER + api).buildUpon();
		for (Map.Entry<String, String> param : params.entrySet()) {
			url.appendQueryParameter(param.getKey(), param.getValue());
		}
		// The wrapper is built before the thread starts, so the worker only ever sees the final
		// callbacks.
		final Http.HttpListener answer = answer(listener);
		new Thread() {
			@Override
			public void run() {
				Http.get(url.toString(), null, answer);
			}
		}.start();
	}

	/**
	 * Posts the form; with an image the request is multipart and carries the image as a JPEG file.
	 */
	public static void post(final Context context, final String api, HashMap<String, String> params, SinaAPIListener listener, final Bitmap image) {
		final ArrayList<BasicNameValuePair> form = new ArrayList<BasicNameValuePair>();
		for (Map.Entry<String, String> param : params.entrySet()) {
			form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
		}
		final Http.HttpListener answer = answer(listener);
		new Thread() {
			@Override
			public void run() {
				ArrayList<String> files = new ArrayList<String>();
				try {
					if (image != null) {
						// The image goes through a temporary JPEG in the cache directory, because
						// Http.post takes file paths.
						File pic = File.createTempFile("weibo", ".jpg", context.getCacheDir());
						FileOutputStream out = new FileOutputStream(pic);
						image.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
						files.add(pic.getPath());
					}
				} catch (Exception e) {
					// If writing the image fails, the request is never sent, and the caller gets
					// onException with PARAMS_INVALIDATE.
					answer.onError(Http.ErrorCode.PARAMS_INVALIDATE, e);
					return;
				}
				Http.post(API_SERVER + api, null, form, files, answer);
				// The temporary images are deleted once Http.post returns, whatever its outcome.
				for (String file : files) new File(file).delete();
			}
		}.start();
	}

	private static Http.HttpListener answer(final SinaAPIListener listener) {
		return new Http.HttpListener() {
			@Override
			public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
			}

			@Override
			public void onComplete(final int code, byte[] content, HttpResponse response) {
				// The body is decoded with the platform's default charset and parsed here, off the
				// main thread.
				final JSONObject json = Util.toJSON(new String(content));
				main.post(new Runnable() {
					@Override
					public void run() {
						// A non-zero error_code wins over the HTTP status. A 400 reply carrying
						// error_code 10 gives onError(10). A 500 reply with no JSON gives
						// onError(500).
						int error = Util.jsonGetInt(json, "error_code", 0);
						if (error != 0) {
							listener.onError(error);
						} else if (code != 200 || json == null) {
							listener.onError(code);
						} else {
							listener.onCompelete(json);
						}
					}
				});
			}

			@Override
			public void onTimeout(int time, HttpRequestBase request) {
				fail("timeout after " + time + " ms");
			}

			@Override
			public void onError(Http.ErrorCode code, Exception ex) {
				fail(code + ": " + ex);
			}

			// Failures are posted like replies, so every listener call runs on the main thread.
			private void fail(final String message) {
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onException(message);
					}
				});
			}
		};
	}
}
