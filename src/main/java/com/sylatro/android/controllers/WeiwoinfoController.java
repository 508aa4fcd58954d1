/*
 * Answers the index action by returning the given Response unchanged, with no request and no
 * listener call.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.net.Http;

public class WeiwoinfoController extends Controller {

    public static Response index(Response response, Http.HttpListener listener) {
        return response;
    }

}
