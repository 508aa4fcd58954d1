/*
 * Builds the page for a controller action that has already been resolved. It loads a page class
 * named from the request's board type and action name, and constructs it with the request's
 * Context. It then starts a PageAsyncTask that runs the action in the background and returns the
 * page at once, before any data has loaded.
 */
package com.sylatro.android.framework.action;

import android.content.Context;
import android.view.View;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.framework.page.PageNotFoundException;

import java.lang.reflect.Method;

public class Controller {
    public static final View invokeAction(Class controller, Method action, Response response) throws
            PageNotFoundException, Exception {
        // For board type "news" the class is looked up in package com.sylatro.android.pages.news,
        // named from the action name after Util.ucfirst. A missing class surfaces as the
        // ClassNotFoundException from Class.forName.
        Class<?> page = Class.forName("com.sylatro.android.pages." +
                                        response.getRequest().getBoardType() +
                                        "." +
                                        Util.ucfirst(response.getRequest().getActionName()));

        // New page instance
        Page view = (Page)page.getConstructor(new Class<?>[]{Context.class}).newInstance(response
                .getRequest()
                .getContext());

        // Start AsyncTask to invoke action
        new PageAsyncTask(response, controller, action, view).execute();

        return (View)view;
    }
}
