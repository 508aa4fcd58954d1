/*
 * Runs a controller action in the background and relays its life cycle to a page through the
 * framework AsyncTask hooks. onPreDo calls onPreLoad, doTask invokes the action, and onDoing
 * forwards progress times. onDone passes the resulting Response to onLoadComplete, and onCancel
 * reports a timeout or an error. The inner listener is handed to the action; it records a timeout
 * or error and cancels the task, and onCancel reads that state.
 */
package com.sylatro.android.framework.action;

import android.util.Log;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Page;

import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public class PageAsyncTask extends AsyncTask {
    private Class controller = null;
    private Page page = null;
    private Method action = null;
    private Response response = null;
    private int statueCode = -1;
    private AsyncHttpListener listener = new AsyncHttpListener();

    public PageAsyncTask(Response response, Class controller, Method action, Page page) {
        this.page = page;
        this.action = action;
        this.response = response;
        this.controller = controller;
    }

    @Override
    public void onPreDo() {
        page.onPreLoad(response);
    }

    @Override
    public void onDoing(Object obj) {
        if (obj != null) {
            // The Long comes from the listener's onProgress, which wraps the request time before
            // posting it.
            page.onLoadProgress(((Long)obj).longValue());
        }
    }

    @Override
    public void doTask() {
        try {
            // The controller Class object is the receiver, which reflection ignores only for
            // static methods, so actions must be static. The Response the action returns replaces
            // the one Dispatcher built.
            response = (Response)action.invoke(controller, response, listener);
        } catch (Exception e) {
            Log.d("Max-Controller", e.toString());
            e.printStackTrace();
            // A failed invoke, including an exception thrown inside the action, is handled like an
            // HTTP failure: REQUEST_FAILED is recorded and the task is cancelled.
            listener.onError(Http.ErrorCode.REQUEST_FAILED, e);
        }
    }

    @Override
    public void onDone() {
        page.onLoadComplete(response);
    }

    @Override
    public void onCancel() {
        // Timeout is checked first, so if both flags are set the page sees only onLoadTimeout. A
        // cancel with neither flag set reaches no page callback.
        if (listener.isTimeout()) {
            page.onLoadTimeout(listener.getTimeout());
        } else if (listener.isError()) {
            page.onLoadError(listener.getErrorCode());
        }
    }

    class AsyncHttpListener implements Http.HttpListener {
        private boolean isTimeout = false;
        private int timeout = 0;
        private boolean isError = false;
        private Http.ErrorCode errorCode = Http.ErrorCode.NONE;

        @Override
        public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
            callDoing(new Long(time));
        }

        @Override
        public void onComplete(int statueCode, byte[] content, HttpResponse response) {}

        @Override
        public void onTimeout(int timeout, HttpRequestBase request) {
            isTimeout = true;
            this.timeout = timeout;

            cancel();
        }

        @Override
        public void onError(Http.ErrorCode errorCode, Exception e) {
            isError = true;
            this.errorCode = errorCode;

            cancel();
        }

        protected boolean isTimeout() {
            return isTimeout;
        }

        protected int getTimeout() {
            return timeout;
        }

        protected boolean isError() {
            return isError;
        }

        protected Http.ErrorCode getErrorCode() {
            return errorCode;
        }
    }
}
