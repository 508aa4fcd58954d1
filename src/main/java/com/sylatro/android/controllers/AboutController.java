/*
 * Fetches one board object by the request's board id, maps its JSON through an About model into
 * the response data, and relays every callback to the caller's optional listener. The response is
 * returned as soon as the request is issued, and onComplete writes into that same object whenever
 * it runs.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.About;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

public class AboutController extends Controller {

	public static Response index(final Response response,
			final Http.HttpListener listener) {

		// Board id 12 gives the path "/v2/objects/board/12".
		String api = "/v2/objects/board/" + response.getRequest().getBoardId();
		ApiLoader.get(response.getRequest().getContext(), api, null,
				new Http.HttpListener() {

					@Override
					public void onProgress(long time,
							HttpRequestBase request, HttpResponse httpresponse) {
						if (listener != null) {
							listener.onProgress(time, request,
									httpresponse);
						}
					}

					@Override
					public void onComplete(int statueCode, byte[] content,
							HttpResponse httpresponse) {
						// The body is decoded with the platform default charset. When parsing
						// gives null, the response data stays as it was, but the listener is still
						// notified.
						JSONObject json = Util.toJSON(new String(content));

						if (json != null) {
							About about = new About(null);
							about.applyData(json);
							response.setData(about.exportDataMap());
						}
						if (listener != null) {
							listener.onComplete(statueCode, content,
									httpresponse);
						}
					}

					@Override
					public void onTimeout(int timeout, HttpRequestBase request) {
						if (listener != null) {
							listener.onTimeout(timeout, request);
						}
					}

					@Override
					public void onError(Http.ErrorCode errorCode, Exception e) {
						if (listener != null) {
							listener.onError(errorCode, e);
						}
					}
				});

		return response;
	}
}
