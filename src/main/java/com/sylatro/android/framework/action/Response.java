/*
 * Carries an action's result back to its page. It holds the originating Request, the data and
 * style maps that controllers fill, and a status that compares the request's uri version with
 * Router.CURRENT_URI_VERSION. Dispatcher creates it before the action runs, the action returns it,
 * and PageAsyncTask gives it to the page.
 */
package com.sylatro.android.framework.action;

import java.io.Serializable;
import java.util.HashMap;

public class Response implements Serializable {
    public static final int LOWER_THAN_CURRENT_VERSION = 100;
    public static final int EQUALS_TO_CURRENT_VERSION = 200;
    public static final int LARGER_THAN_CURRENT_VERSION = 400;

    protected HashMap<String, Object> data = new HashMap<String, Object>();
    protected HashMap<String, Object> style = new HashMap<String, Object>();
    protected int status = 0;
    protected Request request = null;

    public Response(Request request) throws ResponseNotProcessException {
        try {
            this.request = request;

            // With CURRENT_URI_VERSION 1, version 0 gives 100, 1 gives 200 and 2 gives 400;
            // exactly one check matches. A null request throws here and is reported as
            // ResponseNotProcessException.
            if (request.getUriVersion() < Router.CURRENT_URI_VERSION) {
                status = LOWER_THAN_CURRENT_VERSION;
            }

            if (request.getUriVersion() == Router.CURRENT_URI_VERSION) {
                status = EQUALS_TO_CURRENT_VERSION;
            }

            if (request.getUriVersion() > Router.CURRENT_URI_VERSION) {
                status = LARGER_THAN_CURRENT_VERSION;
            }
        } catch (Exception e) {
            throw new ResponseNotProcessException();
        }
    }

    /**
     * setData replaces the map, so after a null argument addData throws.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void setStyle(HashMap<String, Object> style) {
        this.style = style;
    }

    public void addData(HashMap<String, Object> data) {
        this.data.putAll(data);
    }

    public void addStyle(HashMap<String, Object> style) {
        this.style.putAll(style);
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public HashMap<String, Object> getStyle() {
        return style;
    }

    public int getStatusCode() {
        return status;
    }

    public Request getRequest() {
        return request;
    }

    @Override
    public String toString() {
        String rsp_str = "{";

        rsp_str += "\n  status : " + status;
        rsp_str += ",\n  request : " + request.toString();
        rsp_str += ",\n  data : " + data.toString();
        rsp_str += ",\n  style : " + style.toString();
        rsp_str += "\n}";

        return rsp_str;
    }
}
