/*
 * Fetches API responses over HTTP as text or JSON, with a cache keyed by URI. With caching on, get
 * returns a cached copy at once and refreshes it in the background; on a miss it loads
 * synchronously and stores the result. load makes the HTTP call through Loader and reads the body,
 * and toJSON parses it. AsyncApiLoader writes a refreshed copy back only when that copy parses.
 */
package com.sylatro.android.libs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.sylatro.android.libs.bases.Loader;
import com.sylatro.android.libs.bases.Model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class APILoader {
	/**
	 * The shorter overloads default params to null and caching to true.
	 */
	public static JSONObject get (Context context, String uri, int type, int code) {
		return get (context, uri, type, code, null, true);
	}
	
	public static JSONObject get (Context context, String uri, int type, int code, boolean caching) {
		return get (context, uri, type, code, null, caching);
	}
	
	public static JSONObject get (Context context, String uri, int type, int code, ArrayList<BasicNameValuePair> params) {
		return get (context, uri, type, code, params, true);
	}
	
	public static JSONObject get (Context context, String uri, int type, int code, ArrayList<BasicNameValuePair> params, boolean caching) {
		JSONObject result = null;
		
		// 同步读取Cache或API的处理
		if (caching) result = Model.find (context, uri);
		if (result == null) {
			String data = load (context, uri, type, code, params);
			// The miss path stores whatever load returned, even null, before parsing; an
			// unparseable body gives a null result.
			if (caching) Model.save (context, uri, data);
			result = toJSON (data);
		}
		// 异步Cache或API更新处理
		else {
			// The refresh passes exactly five arguments in this order, which is what
			// AsyncApiLoader needs before it loads anything.
			if (caching) 
			new AsyncApiLoader ().execute (
				context, 
				uri, 
				new Integer (type),
				new Integer (code),
				params
			);
		}
		// 返回结果
		return result;
	}
	
	public static String load (Context context, String uri, int type, int code) {
		return load (context, uri, type, code, null);
	}

	public static String load (Context context, String uri, int type, int code, ArrayList<BasicNameValuePair> params) {
		String result = null;
		// 有效的地址才执行加载
		if (Loader.isValidURL (uri)) {
			StringBuilder builder = new StringBuilder ();
			HttpResponse response = Loader.load (context, uri, type, true, params);
			if (response != null) {
				int status = response.getStatusLine().getStatusCode();
				Log.d ("Max-APILoader.java", uri + " http 响应状态 : " + status);
				// A code of -1 accepts any status; with any other code, a status that differs
				// leaves the result null.
				if (code == -1 || status == code) {
					// 获取响应数据
					try {
						BufferedReader reader = new BufferedReader (new InputStreamReader (response.getEntity().getContent(), "UTF-8"));
						String line = reader.readLine();
						// Lines are joined with no separator, so line breaks in the body are
						// dropped; any failure while reading returns null.
						while (line != null) {
							builder.append (line);
							line = reader.readLine();
						}
					} catch (Exception e) {
						return null;
					}
					result = builder.toString();
				}
			}
		}
		return result;
	}
	
	public static JSONObject toJSON (String data) {
		JSONObject result = null;
		try {
			// Null input and text that is not a JSON object both give null.
			result = (data != null ? new JSONObject (data) : null);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * API异步加载处理
	 */
	static class AsyncApiLoader extends AsyncTask<Object, Void, String> {
		// 变量定义
		private Context context = null;
		private String uri = null;
		// API异步加载后的数据处理操作
		@Override
		public String doInBackground(Object... args) {
			context = (Context) args[0];
			uri = (String) args[1];
			String data = null;
			// context and uri are kept in fields so onPostExecute, on the main thread, saves under
			// the same key; any argument count other than five leaves data null and nothing is
			// cached.
			switch (args.length) {
			case 5:
				data = load (
					context,
					uri,
					((Integer) args[2]).intValue(), 
					((Integer) args[3]).intValue(),
					(ArrayList<BasicNameValuePair>) args[4]
				);
				break;
			}
			return data;
		}

		@Override
		public void onPostExecute (String data) {
			// JSON数据转换成功后更新缓存实体的数据
			if (data != null && toJSON (data) != null) {
				// 将API的返回数据更新到缓存中
				Model.save (context, uri, data);
			}
		}
	}
}
