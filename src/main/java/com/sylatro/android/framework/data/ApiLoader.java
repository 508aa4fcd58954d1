/*
 * Builds request URLs and headers for the app's API and hands GET, DELETE, HEAD, TRACE, POST, PUT
 * and upload calls to Http. Each request method composes a URL from the static server choice. It
 * merges default headers with the stored access token and any caller headers, and for bodies turns
 * a map into name/value pairs. The server setting is shared static state, so switching it affects
 * every request composed afterwards.
 */
package com.sylatro.android.framework.data;

import android.content.Context;

import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.net.Http.HttpListener;
import com.sylatro.android.models.M4User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.message.BasicNameValuePair;

public class ApiLoader {
	public static final String SERVER_TESTING = "testing";
	public static final String SERVER_PRODUCT = "service";
	
	/**
	 * Starts on the product host; setServerTesting and setServerProduct switch it for all later
	 * calls.
	 */
	private static String server = SERVER_PRODUCT;
		
	public static void setServerProduct() {
		server = SERVER_PRODUCT;
	}
	
	public static void setServerTesting() {
		server = SERVER_TESTING;
	}
	
	public static String composeApi(String api) {
		StringBuffer buf = new StringBuffer();
		buf.append("https://api.");
		buf.append(server);
		buf.append(".example");
		buf.append(api);
		
		return buf.toString();
	}
	
	/**
	 * Builds the same string as composeApi, so each https method reaches the same URL as its plain
	 * counterpart.
	 */
	public static String composeHttpsApi(String api) {
		StringBuffer buf = new StringBuffer();
		buf.append("https://api.");
		buf.append(server);
		buf.append(".example");
		buf.append(api);
		
		return buf.toString();
	}
	
	/**
	 * Order matters: the defaults from Http.headers come first, then the access token, then the
	 * caller headers. A caller entry with the same key, including Sylatro-Access-Token, therefore
	 * replaces the earlier value. A null or empty map adds nothing.
	 */
	public static HashMap<String, String> composeHeaders(Context context, HashMap<String, String> headers) {
		HashMap<String, String> header = Http.headers(context);
		header.put("Sylatro-Access-Token", M4User.getAccessToken(context));
		if (headers != null && headers.isEmpty() == false) header.putAll(headers);
		
		return header;
	}
	
	/**
	 * Returns null rather than an empty list for a null or empty map, so post, put and upload then
	 * pass null body data to Http. Pair order follows the HashMap's iteration order.
	 */
	public static ArrayList<BasicNameValuePair> transformData(HashMap<String, String> data) {
		ArrayList<BasicNameValuePair> postData = null;
		if (data != null && data.isEmpty() == false) {
			postData = new ArrayList<BasicNameValuePair>();
			Iterator<Entry<String, String>> it = data.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				postData.add(new BasicNameValuePair(pairs.getKey(), pairs.getValue()));
			}
		}
		
		return postData;
	}
	
	public static void get(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.get(composeApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void del(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.del(composeApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void head(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.head(composeApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void trace(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.trace(composeApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void post(Context context, String api, HashMap<String, String> headers, HashMap<String, String> pd, HttpListener listener) {
		Http.post(composeApi(api), composeHeaders(context, headers), transformData(pd), listener);
	}
	
	public static void put(Context context, String api, HashMap<String, String> headers, HashMap<String, String> pd, HttpListener listener) {
		Http.put(composeApi(api), composeHeaders(context, headers), transformData(pd), listener);
	}
	
	/**
	 * Sends a POST through the Http overload that also takes the list of file paths.
	 */
	public static void upload(Context context, String api, HashMap<String, String> headers, HashMap<String, String> pd, ArrayList<String> files, HttpListener listener) {
		Http.post(composeApi(api), composeHeaders(context, headers), transformData(pd), files, listener);
	}
	
	public static void httpsGet(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.get(composeHttpsApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void httpsDel(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.del(composeHttpsApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void httpsHead(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.head(composeHttpsApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void httpsTrace(Context context, String api, HashMap<String, String> headers, HttpListener listener) {
		Http.trace(composeHttpsApi(api), composeHeaders(context, headers), listener);
	}
	
	public static void httpsPost(Context context, String api, HashMap<String, String> headers, HashMap<String, String> pd, HttpListener listener) {
		Http.post(composeHttpsApi(api), composeHeaders(context, headers), transformData(pd), listener);
	}
	
	public static void httpsPut(Context context, String api, HashMap<String, String> headers, HashMap<String, String> pd, HttpListener listener) {
		Http.put(composeHttpsApi(api), composeHeaders(context, headers), transformData(pd), listener);
	}
	
	public static void httpsUpload(Context context, String api, HashMap<String, String> headers, HashMap<String, String> pd, ArrayList<String> files, HttpListener listener) {
		Http.post(composeHttpsApi(api), composeHeaders(context, headers), transformData(pd), files, listener);
	}
	
}
