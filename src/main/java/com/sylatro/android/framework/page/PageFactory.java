/*
 * Builds a Page from a Uri, from a string parsed into a Uri, or from a map that Router.parse turns
 * into the target type. Each form wraps the target in a Request, adds any extras, and casts
 * whatever Dispatcher.build returns.
 */
package com.sylatro.android.framework.page;

import android.app.Activity;
import android.net.Uri;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Request;
import com.sylatro.android.framework.action.Router;
import com.sylatro.android.framework.action.RouterParseFailedException;

import java.util.HashMap;

public class PageFactory {
	public static Page create(Activity activity, Uri data) {
		return create(activity, data, null);
	}
	
    public static Page create(Activity activity, Uri data, HashMap<String, Object> extra){
        // Any exception, including a built object that is not a Page, is caught and yields null,
        // so callers must check for null. Only the map overloads can throw, and only through
        // Router.parse.
        try{
            Request r = new Request(activity, data);
            // An empty extra map is treated like null and not set on the request.
            if(extra != null && !extra.isEmpty()){
            	r.setExtra(extra);
            }
            return (Page) Dispatcher.build(r);
        }catch(Exception ex){
        }
        return null;
    }
    
    public static Page create(Activity activity, String data) {
    	return create(activity, data, null);
    }
    
    public static Page create(Activity activity, String data, HashMap<String, Object> extra){
    	return PageFactory.create(activity, Uri.parse(data), extra);
    }
    
    public static Page create(Activity activity, HashMap<String, String> data) throws RouterParseFailedException {
    	return PageFactory.create(activity, data, null);
    }
	
	public static Page create(Activity activity, HashMap<String, String> data, HashMap<String, Object> extra) throws RouterParseFailedException {
		return PageFactory.create(activity, Router.parse(data), extra);
	}
}
