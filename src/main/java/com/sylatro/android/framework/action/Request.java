/*
 * Holds the parts of one sylatro uri. The constructor parses the uri with Router and moves the
 * fixed keys into fields. It keeps the remaining pairs as query and takes any extra map from the
 * activity's intent. The getters derive the board type and action name that Dispatcher and
 * Controller use to find the controller, action and page classes.
 */
package com.sylatro.android.framework.action;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.sylatro.android.framework.data.Data;

import java.util.HashMap;

public class Request {
    protected Uri uri = null;
    protected int uri_version = 0;
    protected String sylatro_num = null;
    protected String board_id = null;
    protected String board_type = null;
    protected String section_id = null;
    protected String section_type = null;
    protected HashMap<String, String> query = new HashMap<String, String>();
    protected HashMap<String, Object> extra = null;
    protected Context context = null;

    public Request(Activity activity, Uri uri) throws RequestNotAllowException {
        // With a null uri no field is set, so the board type and action name fall back to "index"
        // and context stays null.
        if (uri != null) {
            try {
                HashMap<String, String> params = Router.parse(uri);

                // A missing or non-numeric version makes parseInt throw, which becomes
                // RequestNotAllowException. The other keys may be absent and then stay null.
                uri_version = Integer.parseInt(params.remove("version"));
                sylatro_num = params.remove("sylatro_num");
                board_id = params.remove("board_id");
                board_type = params.remove("board_type");
                section_id = params.remove("section_id");
                section_type = params.remove("section_type");
                // The section type "catalog" resolves the action "cates".
                if ("catalog".equals(section_type)) {
                    section_type = "cates";
                }

                query = new HashMap<String, String>(params);
                context = activity;
                this.uri = uri;

                if (activity.getIntent() != null &&
                        activity.getIntent().getExtras() != null &&
                        activity.getIntent().getExtras().get("data") != null) {
                    // The "data" extra is the Data wrapper that Dispatcher.direct puts on the
                    // intent, and its inner map becomes extra.
                    extra = ((Data)activity.getIntent().getExtras().get("data")).getData();
                }
            } catch (Exception e) {
                Log.d("Max-Request", e.toString());
                throw new RequestNotAllowException();
            }
        }
    }

    public Uri getUri() {
        return uri;
    }

    public int getUriVersion() {
        return uri_version;
    }

    public String getSylatroNum() {
        return sylatro_num;
    }

    public String getBoardId() {
        return board_id;
    }

    public String getBoardType() {
        // Only the part before the first underscore counts, so "news_hot" gives "news", and a null
        // board type gives "index".
        return board_type != null ?
            (board_type.indexOf("_") > -1 ? board_type.split("_")[0] : board_type) : "index";
    }

    public String getSectionId() {
        return section_id;
    }

    public String getSectionType() {
        return section_type;
    }

    public String getActionName() {
        // A null or empty section type gives the action "index", so a uri with only a board runs
        // that controller's index action.
        return getSectionType() != null && getSectionType().length() > 0 ? getSectionType() : "index";
    }

    public Context getContext() {
        return context;
    }

    public HashMap<String, String> getQuery() {
        return query;
    }

    public HashMap<String, Object> getExtra() {
        return extra;
    }

    public void setExtra(HashMap<String, Object> extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        String req_str = "{";

        // Needs a Request built from a non-null uri, since uri.toString() is called here.
        req_str += "\n  uri : " + uri.toString();
        req_str += ",\n  uri_version : " + uri_version;
        req_str += ",\n  sylatro_num : " + sylatro_num;
        req_str += ",\n  board_id : " + board_id;
        req_str += ",\n  board_type : " + board_type;
        req_str += ",\n  section_id : " + section_id;
        req_str += ",\n  section_type : " + section_type;

        String[] keys = query.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            req_str += ",\n  " + keys[i] + " : " + query.get(keys[i]);
        }

        req_str += "\n}";

        return req_str;
    }
}
