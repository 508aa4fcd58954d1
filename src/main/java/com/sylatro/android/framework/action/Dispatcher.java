/*
 * Entry point of the action layer. build resolves a controller class from the request's board type
 * and finds its action method by action name. It then wraps the request in a Response and passes
 * all three to Controller.invokeAction for the page view. The direct overloads turn a uri string,
 * Uri or parameter map into an Intent for the Index activity, with an optional extra data map.
 */
package com.sylatro.android.framework.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.sylatro.android.Index;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.Data;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.PageNotFoundException;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Dispatcher {
    public static final View build(Request request) throws
            ControllerNotFoundException,
            ActionNotFoundException,
            ResponseNotProcessException,
            PageNotFoundException,
            Exception {
        Class controller = getController(request.getContext(), request.getBoardType());
        // Each action must be a public method with exactly the parameters (Response,
        // Http.HttpListener), which is how PageAsyncTask invokes it. Any other signature gives
        // ActionNotFoundException.
        Method action = getAction(controller,
                request.getActionName(),
                Response.class,
                Http.HttpListener.class);
        // Controller and action are looked up first, so a missing one fails before any Response is
        // built.
        Response response = process(request);

        return Controller.invokeAction(controller, action, response);
    }

    public static final void direct(Context context, Uri uri) {
        direct(context, uri, null);
    }

    public static final void direct(Context context, Uri uri, HashMap<String, Object> data) {
        Log.d("Max-Dispatcher", "direct uri : " + uri.toString());
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an Activity,
        // such as an application or service context.
        Intent intent = new Intent(context, Index.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        // The map, possibly null, is wrapped in Data so it can travel as an intent extra. Request
        // reads it back under the key "data".
        intent.putExtra("data", new Data(data));

        context.startActivity(intent);
    }

    public static final void direct(Context context, String uri) {
        direct(context, uri, null);
    }

    public static final void direct(Context context, String uri, HashMap<String, Object> data) {
        direct(context, Uri.parse(uri), data);
    }

    public static final void direct(Context context, HashMap<String, String> param) throws
            RouterParseFailedException {
        direct(context, param, null);
    }

    public static final void direct(Context context,
            HashMap<String, String> param,
            HashMap<String, Object> data) throws RouterParseFailedException {
        // Router.parse removes the keys it consumes, so this call changes the caller's param map.
        direct(context, Router.parse(param), data);
    }

    public static final Class getController(Context context, String board_type) throws
            ControllerNotFoundException {
        // For board type "news" this resolves com.sylatro.android.controllers.NewsController.
        String controller = "com.sylatro.android.controllers." + Util.ucfirst(board_type) + "Controller";
        try {
            return Class.forName(controller);
        } catch (Exception e) {
            throw new ControllerNotFoundException();
        }
    }

    public static final Method getAction(Class controller, String action_method, Class... params) throws
            ActionNotFoundException {
        try {
            // The name passes through Util.lcfirst first. getMethod finds only public methods,
            // inherited ones included, with exactly these parameter types, and any failure becomes
            // ActionNotFoundException.
            return controller.getMethod(Util.lcfirst(action_method), params);
        } catch (Exception e) {
            throw new ActionNotFoundException();
        }
    }

    public static final Response process(Request request) throws ResponseNotProcessException {
        return new Response(request);
    }
}
