/*
 * Has one action, index, that returns the response unchanged without any request or listener call.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.net.Http;

public class IndexController extends Controller {

	public static Response index(final Response response,
			final Http.HttpListener listener) {

		return response;
	}
}
