/*
 * Fetches a style JSON for a Response's request from the v1 status route and keeps the latest
 * parsed result in one static field. load issues a GET with fixed headers. Its onComplete parses
 * the body into style and then forwards to the caller's listener.
 */
package com.sylatro.android.framework.data;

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

public class StyleStorage {
	/**
	 * Shared by all requests; each completed load overwrites it whatever the URL.
	 */
	private static JSONObject style = null;
	
	public static JSONObject loadV1Style(final Response response, final HttpListener listener) {
		final String api = StyleStorage.formatV1ApiString(response);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("http.useragent", "Sylatro for Android/1.0 (dev@mail.example)");
		headers.put("Sylatro-Udid", DeviceInfo.getID(response.getRequest().getContext()));
		// Sends an empty access token.
		headers.put("Sylatro-Access-Token", "");
		
		return load(api, headers, listener);
	}
	
	private static JSONObject load(final String api, HashMap<String, String> headers, final HttpListener listener) {
		JSONObject result = null;
		try {
			Http.get(api, headers, new HttpListener() {
	
				@Override
				public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
					if (listener != null) listener.onProgress(time, request, response);
				}
	
				@Override
				public void onComplete(int statueCode, byte[] content, HttpResponse response) {
					String data = new String(content);
					style = Util.toJSON(data);
					if (listener != null) listener.onComplete(statueCode, content, response);
				}
	
				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
					if (listener != null) listener.onTimeout(timeout, request);
				}
	
				@Override
				public void onError(final ErrorCode ec,
						final Exception e) {
					if (listener != null) listener.onError(ec, e);
				}
			});
			// Holds the fresh style only if onComplete has already run; otherwise it is the
			// previous style or null.
			result = style;
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return result;
	}
	
	public static String formatV1ApiString(Response response) {
		String sylatro_num = response.getRequest().getSylatroNum();
		
		// Unlike the data v1 route, "1" is not accepted. "123456" gives
		// ".../v1/apps/status/123456"; anything else returns null.
		if (sylatro_num != null && sylatro_num.length() == 6) {
			return "http://api.service.example/v1/apps/status/" + sylatro_num;
		}
		
		return null;
	}
	
}
