/*
 * Builds one HTTP request with Apache HttpClient, sends it, and hands back the raw response, or
 * null when the device is offline, the type is unknown or sending fails. A proxy set through
 * setProxy is static state read by every later load call. When asked, headers with the app
 * version, device id and access token are added. PUT and POST can carry a UTF-8 form body.
 * isValidURL is a separate pattern check on a URI string.
 */
package com.sylatro.android.libs.bases;

import android.content.Context;
import android.util.Log;

import com.sylatro.android.framework.net.Http;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.models.M4User;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.videolan.vlc.R;

public class Loader {
	/**
	 * Only used when proxy_host is non-null, so this default has no effect until setProxy supplies
	 * a host.
	 */
	private static int proxy_port = 8888;
	private static String proxy_host = null;
	
    /**
     * Takes effect on the next load; a null host or a port of zero or less turns the proxy off
     * again.
     */
    public static void setProxy(String host, int port) {
        proxy_host = host;
        proxy_port = port;
    }
	
    /** load the URI with the given HTTP type, without parameters.  */
	public static HttpResponse load(Context context, String uri, int type, boolean withHeaders) {
	    return load(context, uri, type, withHeaders, null);
	}
	
	/** load the URI with the given HTTP type; returns null when offline or on error.  */
	public static HttpResponse load(Context context, String uri, int type, boolean withHeaders, ArrayList<BasicNameValuePair> nvs) {
		HttpResponse response = null;
		
		// With no usable network, nothing is built or sent and null is returned.
		if (DeviceInfo.isValidNetWork(context)) {
			HttpRequestBase httpRequest = null;
	        // A new client per call, so the timeout and proxy settings never carry over between
	        // requests.
	        HttpClient httpclient = new DefaultHttpClient();
	        HttpConnectionParams.setSoTimeout(httpclient.getParams(), Http.REQUEST_TIMEOUT);
	        
	        if (proxy_host != null && proxy_port > 0) 
	            httpclient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(proxy_host, proxy_port));
	        
			try {
		        switch (type) {
				case HttpTypes.HTTP_GET:
					httpRequest = new HttpGet(uri);
					break;
				case HttpTypes.HTTP_POST:
					httpRequest = new HttpPost(uri);
					break;
				case HttpTypes.HTTP_PUT:
					httpRequest = new HttpPut(uri);
					break;
				case HttpTypes.HTTP_DELETE:
					httpRequest = new HttpDelete(uri);
					break;
				// An unrecognised type leaves httpRequest null, so nothing is sent and null is
				// returned.
				default:
					break;
				}
		        
		        if (httpRequest != null) {
		        	if (withHeaders) {
		        		httpRequest.setHeader("User-Agent", "Sylatro for Android/" + context.getString(R.string.version_code) + " " + context.getString(R.string.sub_version_code));
		        		httpRequest.setHeader("Sylatro-Udid", DeviceInfo.getID(context));
		        		httpRequest.setHeader("Sylatro-Access-Token", M4User.getAccessToken(context));
		        	}
		        	
		        	// Only PUT and POST requests enclose an entity, which makes this cast valid;
		        	// nvs passed with GET or DELETE is ignored.
		        	if (nvs != null && (type == HttpTypes.HTTP_PUT || type == HttpTypes.HTTP_POST))
		        		((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new UrlEncodedFormEntity(nvs, HTTP.UTF_8));
		        	
		        	response = httpclient.execute(httpRequest);
		        }
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Max-Loader", e.toString());
			}
		}
		return response;
	}
	
	/** check the URL is valid.  */
	public static boolean isValidURL(String uri) {
		if (uri == null || uri.length() <= 0)
			return false;
		
		// The host needs at least one dot, so a bare name like localhost fails. Path characters
		// are limited to word characters, '-', space, '.', '/', '?', '%', '@', '&' and '=', so a
		// '#' or ':' in the path also fails.
		String pattern = "http(s)?://([\\w-]+\\.)+[\\w-]+(:[0-9]+)?(/[\\w- ./?%@&=]*)?";
		
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(uri);
		return m.matches();
	}
}
