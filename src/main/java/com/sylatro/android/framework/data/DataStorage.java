/*
 * Fetches JSON for a Response's request and caches the parsed result in a static map keyed by the
 * full URL. loadV1Data builds a v1 route with fixed headers, and loadData builds a v2 URL from the
 * request URI. load then issues a GET whose onComplete replaces the cached entry before forwarding
 * to the caller's listener. The returned object is whatever the cache holds for that URL when
 * Http.get returns.
 */
package com.sylatro.android.framework.data;

import android.util.Log;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.net.Http.ErrorCode;
import com.sylatro.android.framework.net.Http.HttpListener;
import com.sylatro.android.libs.bases.DeviceInfo;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class DataStorage {
	/**
	 * Shared by all loads; each completed GET overwrites the entry for its URL.
	 */
	public static HashMap<String, JSONObject> storage = new HashMap<String, JSONObject>();
	
	public static final JSONObject loadV1Data(final Response response, final HttpListener listener) {
		final String api = formatV1ApiString(response);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("http.useragent", "Sylatro for Android/1.0 (dev@mail.example)");
		headers.put("Sylatro-Udid", DeviceInfo.getID(response.getRequest().getContext()));
		// v1 requests send an empty access token.
		headers.put("Sylatro-Access-Token", "");
		
		return load(api, headers, listener);
	}
	
	public final static JSONObject loadData(Response response, final HttpListener listener) {
		// Passes null headers, so no extra headers are added here.
		return load(formatV2ApiString(response), null, listener);
	}
	
	private static final JSONObject load(final String api, HashMap<String, String> headers, final HttpListener listener) {
		Log.d("App-DataStorage", "api : " + api);
		JSONObject data = null;
		try {
			Http.get(api, headers, new HttpListener() {

				@Override
				public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
					if (listener != null) listener.onProgress(time, request, response);
				}

				@Override
				public void onComplete(final int statueCode, final byte[] content, HttpResponse response) {
					if (storage.containsKey(api)) storage.remove(api);
					// Decodes the bytes with the platform default charset; the listener still
					// receives the raw bytes.
					String result = new String(content);
					storage.put(api, Util.toJSON(result));
					if (listener != null) listener.onComplete(statueCode, content, response);
				}

				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
					if (listener != null) listener.onTimeout(timeout, request);
				}

				@Override
				public void onError(final ErrorCode ec, final Exception e) {
					if (listener != null) listener.onError(ec, e);
				}
				
			});
			// Holds the fresh result only if onComplete has already run by this point; otherwise
			// it is an earlier cached value or null. Any exception leaves data null.
			data = storage.get(api);
		} catch (Exception e) {
			
		}
		
		return data;
	}
	
	public static String formatV1ApiString(Response response) {
		String sylatro_num = response.getRequest().getSylatroNum();
		String board_id = response.getRequest().getBoardId();
		String board_type = response.getRequest().getBoardType();
		String section_id = response.getRequest().getSectionId();
		String section_type = response.getRequest().getSectionType();
	
		String api = null;
		if (sylatro_num != null && (sylatro_num.length() == 6 || sylatro_num.equals("1"))) {
			api = "apps/ping/" + sylatro_num;
			if (board_id != null && board_id.length() > 0 && board_type != null && board_type.length() > 0) {
				api = sylatro_num + "/view/" + board_id;
				if (section_id != null && section_id.length() > 0 && section_type != null && section_type.length() > 0) {
					if (section_type.equals("cates")) {
						api += "@" + section_id;
					} else {
						api = sylatro_num + "/node/" + section_id;
					}
				}
			}
			api = "http://api.service.example/v1/" + api;
		}
		
		return api;
		
	}
	
	public static String formatV2ApiString(Response response) { 
		return response.getRequest().getUri().toString().replace("sylatro://", "http://api.service.example:13803/v2/objects/");
	}
	
}
