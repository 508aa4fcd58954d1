/*
 * Loads article listings for boards, categories and single nodes from the API, maps each JSON
 * record through the Article or Category model, and stores the result as response data. Every
 * action first checks the request's extra map: when present, it becomes the data as is and nothing
 * is fetched. index and cates relay every callback to the caller's optional listener and signal
 * completion only after the data is set. preview never calls the listener and issues a second
 * request that adds body text to each item. nodes simply delegates to preview.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.Article;
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleController extends Controller {

	public static Response index(final Response response,
			final Http.HttpListener listener) {

		if (response.getRequest().getExtra() != null) {
			response.setData(response.getRequest().getExtra());
		} else {

			// position must be a numeric string naming an entry of M4App.boards; a missing or
			// non-numeric value makes parseInt throw NumberFormatException.
			int position = Integer.parseInt((String) response.getRequest()
					.getQuery().get("position"));
			response.setData(M4App.boards.get(position));
			String itemFix = "/nodes";
			// has_category must hold a Boolean, since a null fails on unboxing. Board id 5 gives
			// "/v2/objects/5/categories" when it is true and "/v2/objects/5/nodes" otherwise.
			if ((Boolean) response.getData().get("has_category")) {
				itemFix = "/categories";
			}

			final String api = "/v2/objects/" + response.getData().get("id")
					+ itemFix;
			ApiLoader.get(response.getRequest().getContext(), api, null,
					new Http.HttpListener() {

						@Override
						public void onProgress(long time,
								HttpRequestBase request,
								HttpResponse httpresponse) {
							if (listener != null) {
								listener.onProgress(time, request,
										httpresponse);
							}
						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {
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
							// parseIndexData reads has_category from this same data map, so the
							// board map must still be the response data here.
							response.getData().put(
									"items",
									parseIndexData(response,
											Util.toJSON(new String(content))));

							Article article = new Article(null);
							article.saveData(response,
									ApiLoader.composeApi(api),
									new String(content));
							if (listener != null) {
								listener.onComplete(statueCode, content,
										httpresponse);
							}
						}

					});
		}
		return response;
	}

	/**
	 * Fetches the category and its nodes in one POST to "/v2/batch". The reply array is read by
	 * position, so entry 0 must answer the category request and entry 1 the nodes request,
	 * matching the order in which they are added.
	 */
	public static Response cates(final Response response,
			final Http.HttpListener listener) {

		if (response.getRequest().getExtra() != null) {
			response.setData(response.getRequest().getExtra());
		} else {

			JSONObject cate = new JSONObject();
			JSONObject nodes = new JSONObject();
			try {
				cate.put("method", "GET");
				// Section id 7 gives "/objects/category/7" and "/objects/category/7/nodes",
				// without the "/v2" prefix that the paths passed to saveData carry.
				cate.put("relative_url", "/objects/category/"
						+ response.getRequest().getSectionId());
				cate.put("data", new JSONObject());

				nodes.put("method", "GET");
				nodes.put("relative_url", "/objects/category/"
						+ response.getRequest().getSectionId() + "/nodes");
				nodes.put("data", new JSONObject());

			} catch (Exception e) {

			}

			JSONArray batch = new JSONArray();
			batch.put(cate);
			batch.put(nodes);

			HashMap<String, String> post_params = new HashMap<String, String>();
			post_params.put("batch", batch.toString());

			ApiLoader.post(response.getRequest().getContext(), "/v2/batch",
					null, post_params, new Http.HttpListener() {

						@Override
						public void onProgress(long time,
								HttpRequestBase request,
								HttpResponse httpresponse) {
							if (listener != null) {
								listener.onProgress(time, request,
										httpresponse);
							}
						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {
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

							// Each reply carries its result as a JSON string under body, so it is
							// parsed a second time; a missing body falls back to "{}".
							JSONObject cate = Util.toJSON(Util.jsonGetString(
									Util.jarrayGetObject(array, 0), "body",
									"{}"));

							Category category = new Category(cate);
							// setData replaces the whole data map, so items can only be added
							// after this call.
							response.setData(category.exportDataMap());

							category.saveData(
									response,
									ApiLoader.composeApi("/v2/objects/category/"
											+ response.getRequest()
													.getSectionId()),
									Util.jsonGetString(
											Util.jarrayGetObject(array, 0),
											"body", "{}"));

							response.getData()
									.put("items",
											parseCatesData(Util.toJSON(Util
													.jsonGetString(
															Util.jarrayGetObject(
																	array, 1),
															"body", "{}"))));
							Article article = new Article(null);
							article.saveData(
									response,
									ApiLoader.composeApi("/v2/objects/category/"
											+ response.getRequest()
													.getSectionId() + "/nodes"),
									Util.jsonGetString(
											Util.jarrayGetObject(array, 1),
											"body", "{}"));
							if (listener != null) {
								listener.onComplete(statueCode, content,
										httpresponse);
							}
						}

					});
		}
		return response;
	}

	public static Response nodes(final Response response,
			final Http.HttpListener listener) {

		return preview(response, listener);
	}

	/**
	 * Shows one node. With no extra map, it builds one from GET "/v2/objects/node/<section id>",
	 * holding the node as the sole item plus its category's id and title.
	 */
	public static Response preview(final Response response,
			final Http.HttpListener listener) {

		HashMap<String, Object> extra = response.getRequest().getExtra();
		if (extra == null) {
			final HashMap<String, Object> data = new HashMap<String, Object>();
			final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
			final String api = "/v2/objects/node/"
					+ response.getRequest().getSectionId();

			ApiLoader.get(response.getRequest().getContext(), api, null,
					new Http.HttpListener() {

						@Override
						public void onProgress(long time,
								HttpRequestBase request,
								HttpResponse httpresponse) {

						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {

						}

						@Override
						public void onError(Http.ErrorCode errorCode, Exception e) {

						}

						@Override
						public void onComplete(int statueCode, byte[] content,
								HttpResponse httpresponse) {
							JSONObject json = Util.toJSON(new String(content));

							Article article = new Article(null);

							article.applyData(json);
							items.add(article.exportDataMap());

							// Both values are null when the node has no category object.
							data.put(
									"id",
									Util.jsonGetString(
											Util.jsonGetObject(json, "category"),
											"id", null));
							data.put(
									"title",
									Util.jsonGetString(
											Util.jsonGetObject(json, "category"),
											"title", null));

							data.put("items", items);
						}
					});

			// From here on, extra is the same map the callback fills, so whatever onComplete puts
			// into data appears in the response data.
			extra = data;
		}
		// This is null when extra has no items yet, such as a fresh map whose callback has not
		// run, and then the body request is skipped.
		final ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) extra
				.get("items");

		if (items != null) {
			String section;
			// An item map id of "12" gives "/v2/objects/12/nodes?fields=body"; with no id, board
			// id 3 gives "/v2/objects/board/3/nodes?fields=body".
			if (extra.get("id") != null) {
				section = (String) extra.get("id");
			} else {
				section = ("board/" + response.getRequest().getBoardId());
			}
			ApiLoader.get(response.getRequest().getContext(),
					"/v2/objects/" + section + "/nodes?fields=body", null,
					new Http.HttpListener() {

						@Override
						public void onProgress(long time,
								HttpRequestBase request,
								HttpResponse httpresponse) {

						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {

						}

						@Override
						public void onError(Http.ErrorCode errorCode, Exception e) {

						}

						@Override
						public void onComplete(int statueCode, byte[] content,
								HttpResponse httpresponse) {
							JSONArray array = Util.jsonGetArray(
									Util.toJSON(new String(content)), "data");
							if (array != null) {
								// Bodies are paired with items by index, so the i-th data record
								// fills the i-th item; items needs at least as many entries as the
								// array.
								for (int i = 0; i < array.length(); i++) {
									items.get(i)
											.put("body",
													Util.jsonGetString(
															Util.jarrayGetObject(
																	array, i),
															"body", null));
								}
							}
						}
					});
		}
		extra.put("items", items);
		response.setData(extra);

		return response;

	}

	/**
	 * Maps each data record to a Category map when has_category on the current response data is
	 * true, otherwise to an Article map; a missing data array gives an empty list.
	 */
	public static ArrayList<HashMap<String, Object>> parseIndexData(
			Response response, JSONObject json) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		JSONArray data = Util.jsonGetArray(json, "data");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				if ((Boolean) response.getData().get("has_category")) {
					Category category = new Category(
							Util.jarrayGetObject(data, i));
					items.add(category.exportDataMap());
				} else {
					Article article = new Article(null);
					article.applyData(Util.jarrayGetObject(data, i));
					items.add(article.exportDataMap());
				}
			}
		}
		return items;
	}

	/**
	 * Maps every record of the data array through Article; a missing array gives an empty list.
	 */
	public static ArrayList<HashMap<String, Object>> parseCatesData(
			JSONObject json) {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		JSONArray nodes = Util.jsonGetArray(json, "data");
		if (nodes != null) {
			for (int i = 0; i < nodes.length(); i++) {
				Article article = new Article(null);
				article.applyData(Util.jarrayGetObject(nodes, i));
				items.add(article.exportDataMap());
			}
		}
		return items;
	}
}
