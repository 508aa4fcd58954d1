/*
 * Callbacks a page receives while a Response is loaded, covering the same progress, complete,
 * error and timeout events as Http.HttpListener, plus setters for style and data.
 */
package com.sylatro.android.framework.page;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.net.Http;

public interface Page {
	void setStyle(Response response);
	
	void onPreLoad(Response response);
	
	void onLoadProgress(long time);
	
	void onLoadComplete(Response response);
	
	void onLoadError(Http.ErrorCode err);
	
	void onLoadTimeout(int time);
	
	void setData(Response response);
}
