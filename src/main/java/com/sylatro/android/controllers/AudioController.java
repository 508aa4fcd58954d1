/*
 * Loads audio listings for boards, categories and single nodes, maps each JSON record through the
 * Audio or Category model, and stores the result as response data. A non-null extra map on the
 * request becomes the data directly and skips the network. index and cates relay every callback to
 * the caller's optional listener and signal completion only once the data is set. preview never
 * calls the listener and fetches only the node itself. nodes simply delegates to preview.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.Audio;
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class AudioController extends Controller {
	
	public static Response index(final Response response, final Http.HttpListener listener) {
		
		if (response.getRequest().getExtra() != null) {
			response.setData(response.getRequest().getExtra());
		} else {
			
			// A missing or non-numeric position makes parseInt throw NumberFormatException, and
			// has_category below must be a Boolean or unboxing fails.
			int position = Integer.parseInt(response.getRequest().getQuery().get("position"));
			response.setData(M4App.boards.get(position));
			String itemFix = "/nodes";
			if ((Boolean)response.getData().get("has_category")) {
				itemFix = "/categories";
			}
			
			// Board id 5 gives "/v2/objects/5/categories" when it has categories, else
			// "/v2/objects/5/nodes".
			final String api = "/v2/objects/" + response.getData().get("id") + itemFix;
			ApiLoader.get(response.getRequest().getContext(), api, null, new Http.HttpListener(){

				@Override
				public void onProgress(long time,
						HttpRequestBase request, HttpResponse httpresponse) {
					if (listener != null) {
						listener.onProgress(time, request, httpresponse);
					}
				}

				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
					if (listener != null) {
						listener.onTimeout(timeout, request);
					}
				}

				@Override
				public void onError(Http.ErrorCode errorCode, Exception e) {
					if (listener != null) {
						listener.onError(errorCode, e);
					}
				}

				@Override
				public void onComplete(int statueCode, byte[] content,
						HttpResponse httpresponse) {
					// parseIndexData reads has_category from the board map still held as response
					// data.
					response.getData().put("items", parseIndexData(response, Util.toJSON(new String(content))));

					Audio audio = new Audio(null);
					audio.saveData(response, ApiLoader.composeApi(api), new String(content));
					if (listener != null) {
						listener.onComplete(statueCode, content, httpresponse);
					}
				}});
		}
		return response;
	}
	
	/**
	 * Batches the category and its nodes into one POST to "/v2/batch". Replies are read by array
	 * position, so index 0 must answer cate and index 1 must answer nodes, as added below.
	 */
	public static Response cates(final Response response, final Http.HttpListener listener) {
		
		if (response.getRequest().getExtra() != null) {
			response.setData(response.getRequest().getExtra());
		} else {

			JSONObject cate = new JSONObject();
			JSONObject nodes = new JSONObject();
			try {
				cate.put("method", "GET");
				// Section id 7 gives "/objects/category/7", without the "/v2" prefix used by the
				// saveData paths below.
				cate.put("relative_url", "/objects/category/" + response.getRequest().getSectionId());
				cate.put("data", new JSONObject());
				
				nodes.put("method", "GET");
				nodes.put("relative_url", "/objects/category/" + response.getRequest().getSectionId() + "/nodes");
				nodes.put("data", new JSONObject());
				
			} catch (Exception e) {

			}
			
			JSONArray batch = new JSONArray();
			batch.put(cate);
			batch.put(nodes);
			
			HashMap<String, String> post_params = new HashMap<String, String>();
			post_params.put("batch", batch.toString());
			
			ApiLoader.post(response.getRequest().getContext(), "/v2/batch", null, post_params, new Http.HttpListener() {

				@Override
				public void onProgress(long time,
						HttpRequestBase request, HttpResponse httpresponse) {
					if (listener != null) {
						listener.onProgress(time, request, httpresponse);
					}
				}

				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
					if (listener != null) {
						listener.onTimeout(timeout, request);
					}
				}

				@Override
				public void onError(Http.ErrorCode errorCode, Exception e) {
					if (listener != null) {
						listener.onError(errorCode, e);
					}
				}

				@Override
				public void onComplete(int statueCode, byte[] content,
						HttpResponse httpresponse) {
					JSONArray array = Util.toJSONArray(new String(content));
					
					// Each batch reply holds its result as a JSON string under body, which is
					// parsed again here; a missing body falls back to "{}".
					JSONObject cate = Util.toJSON(Util.jsonGetString(Util.jarrayGetObject(array, 0), "body", "{}"));
					
					Category category = new Category(cate);
					// setData replaces the data map, so items must be added after it.
					response.setData(category.exportDataMap());
					
					category.saveData(response,
							ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId()),
							Util.jsonGetString(Util.jarrayGetObject(array, 0), "body", "{}"));

					response.getData().put("items", parseCatesData(Util.toJSON(Util.jsonGetString(Util.jarrayGetObject(array, 1), "body", "{}"))));
					Audio audio = new Audio(null);
					audio.saveData(response,
							ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId() + "/nodes"),
							Util.jsonGetString(Util.jarrayGetObject(array, 1), "body", "{}"));
					if (listener != null) {
						listener.onComplete(statueCode, content, httpresponse);
					}
				}
			});
		}
		return response;
	}
	
	public static Response nodes(final Response response, final Http.HttpListener listener) {
			
		return preview(response, listener);
	}
	
	
	/**
	 * Uses the extra map as data. When there is none, it sets a fresh map that the GET on
	 * "/v2/objects/node/<section id>" fills with the node as the sole item plus its category id
	 * and title.
	 */
	public static Response preview(final Response response, final Http.HttpListener listener) {
		
		response.setData(response.getRequest().getExtra());
		if (response.getData() == null) {
			final HashMap<String, Object> data = new HashMap<String, Object>();
			final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			final String api = "/v2/objects/node/" + response.getRequest().getSectionId();
			
			ApiLoader.get(response.getRequest().getContext(), api, null, new Http.HttpListener() {
				
				@Override
				public void onProgress(long time, HttpRequestBase request,
						HttpResponse response) {
					
				}
				
				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
					
				}
				
				@Override
				public void onError(Http.ErrorCode errorCode, Exception e) {
					
				}
				
				// The parameter named response shadows the outer Response here, so this callback
				// reaches the result only through the captured data and items.
				@Override
				public void onComplete(int statueCode, byte[] content,
						HttpResponse response) {
					JSONObject json = Util.toJSON(new String(content));
					
					Audio audio = new Audio(null);

					audio.applyData(json);
					items.add(audio.exportDataMap());

					// Both values are null when the node has no category object.
					data.put("id", Util.jsonGetString(Util.jsonGetObject(json, "category"), "id", null));
					data.put("title", Util.jsonGetString(Util.jsonGetObject(json, "category"), "title", null));

					data.put("items", items);
				}
			});
			
			// Since this same map is set here, whatever onComplete adds to data appears in the
			// response.
			response.setData(data);
		}
		
		return response;
	
	}
	
	/**
	 * Picks Category for each record when has_category is true on the current response data,
	 * otherwise Audio; a missing data array yields an empty list.
	 */
	public static ArrayList<HashMap<String, Object>> parseIndexData(Response response, JSONObject json) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		JSONArray data = Util.jsonGetArray(json, "data");
		if (data != null){
			for (int i = 0; i < data.length(); i++){
				if ((Boolean)response.getData().get("has_category")) {
					Category category = new Category(Util.jarrayGetObject(data, i));
					items.add(category.exportDataMap());
				} else {
					Audio audio = new Audio(null);
					audio.applyData(Util.jarrayGetObject(data, i));
					items.add(audio.exportDataMap());
				}
			}
		}
		return items;
	}
	
	/**
	 * Maps each record of data through Audio; no array gives an empty list.
	 */
	public static ArrayList<HashMap<String, Object>> parseCatesData(JSONObject json) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		JSONArray nodes = Util.jsonGetArray(json, "data");
		if (nodes != null) {
			for (int i = 0; i < nodes.length(); i++) {	
				Audio audio = new Audio(null);
				audio.applyData(Util.jarrayGetObject(nodes, i));
				items.add(audio.exportDataMap());
			}
		}
		return items;
	}
}
