/*
 * Fetches a node's comment count through the v1 API and exposes it as the sole entry of a fresh
 * response data map, relaying completion, timeout and error to the caller's optional listener
 * while ignoring progress. replies returns the response untouched.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class CommentController extends Controller{

	public static Response index(final Response response,
			final Http.HttpListener listener) {

		// The path is built from the sylatro number and the board id, which is used as the node id.
		String api = "/v1/" + response.getRequest().getSylatroNum() + "/node/"
				+ response.getRequest().getBoardId();
		ApiLoader.get(response.getRequest().getContext(), api, null,
				new Http.HttpListener() {

					@Override
					public void onProgress(long time,
							HttpRequestBase request, HttpResponse httpresponse) {

					}

					// The data is stored in the response and the caller's listener is then notified.
					@Override
					public void onComplete(int statueCode, byte[] content,
							HttpResponse httpresponse) {

						JSONObject node = Util.toJSON(new String(content));

						HashMap<String, Object> data = new HashMap<String, Object>();
						// A missing comments field yields the default 0.
						data.put("comments",
								Util.jsonGetInt(node, "comments", 0));
						// setData replaces any data already on the response with this one-key map.
						response.setData(data);
						if (listener != null)
							listener.onComplete(statueCode, content, httpresponse);
					}

					@Override
					public void onTimeout(int timeout, HttpRequestBase request) {
						if (listener != null)
							listener.onTimeout(timeout, request);
					}

					@Override
					public void onError(Http.ErrorCode errorCode, Exception e) {
						if (listener != null)
							listener.onError(errorCode, e);
					}
				});

		return response;
	}

	/**
	 * Sends no request, never calls the listener and leaves the data as it was.
	 */
	public static Response replies(final Response response,
			final Http.HttpListener listener) {

		return response;
	}
}
