/*
 * Loads photo boards, categories and single photo nodes from the v2 API into a Response's data map
 * for a page to read. Each action hands the Response straight back. When the request carries an
 * extra map, that map is used as-is. Otherwise the action sets the data and starts an ApiLoader
 * call. Its callback adds the parsed "items" list, passes the raw reply text to saveData and only
 * then forwards to the caller's listener. parseIndexData and parseCatesData turn a reply's JSON
 * "data" array into a list of exported model maps.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.Photo;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields: each action is static and keeps its state in the Response it is given and in
 * the callback closures.
 */
public class PhotoController extends Controller {
    
    /**
     * Shows one board from M4App.boards, chosen by the "position" query value, and requests that
     * board's children. The items are added only inside the completion callback.
     */
    public static Response index(final Response response,
            final Http.HttpListener listener) 
    {
        if (response.getRequest().getExtra() != null) {
            response.setData(response.getRequest().getExtra());
        } else {
            // parseInt throws NumberFormatException if the position value is missing or not a
            // decimal integer, before any request is made.
            int position = Integer.parseInt(
                    response.getRequest().getQuery().get("position"));
            response.setData(M4App.boards.get(position));
            String itemFix = "/nodes";
            // The board's has_category flag picks the sub-resource. A board with id 15 and
            // has_category true requests "/v2/objects/15/categories", otherwise
            // "/v2/objects/15/nodes". The flag must be present, since unboxing a null Boolean
            // throws NullPointerException.
            if ((Boolean) response.getData().get("has_category")) {
                itemFix = "/categories";
            }
            final String api = "/v2/objects/"+response.getData().get("id")+itemFix;
            ApiLoader.get(
                response.getRequest().getContext(), 
                api,
                null,
                new Http.HttpListener() {
                    // Progress, timeout and error only pass through to the caller's listener, when
                    // one was given; none of them adds items.
                    @Override
                    public void onProgress(long time, HttpRequestBase httprequest,
                            HttpResponse httpresponse) 
                    {
                        if (listener != null) {
                            listener.onProgress(time, httprequest, httpresponse);
                        }
                    }
                    @Override
                    public void onTimeout(int timeout, HttpRequestBase httprequest) {
                        if (listener != null) {
                            listener.onTimeout(timeout, httprequest);
                        }
                    }
                    @Override
                    public void onError(Http.ErrorCode errorCode, Exception e) {
                        if (listener != null) {
                            listener.onError(errorCode, e);
                        }
                    }

                    // Items are parsed while the data is still the board map, because
                    // parseIndexData reads has_category from it. The reply text is then saved
                    // under the composed API path, and the listener is told last, so it already
                    // finds the items in place.
                    @Override
                    public void onComplete(int statueCode, byte[] content,
                            HttpResponse httpresponse) 
                    {
                        response.getData().put("items", 
                                parseIndexData(response, Util.toJSON(new String(content))));
                        new Photo(null).saveData(response, ApiLoader.composeApi(api), new String(content));
                        if (listener != null) {
                            listener.onComplete(statueCode, content, httpresponse);
                        }
                    }
                });
        }
        return response;
    }
    
    /**
     * Loads a category and its nodes, both keyed by the request's section id, with one POST to
     * /v2/batch instead of two GETs.
     */
    public static Response cates(final Response response,
            final Http.HttpListener listener) 
    {
        if (response.getRequest().getExtra() != null) {
            response.setData(response.getRequest().getExtra());
        } else {
            // For section id 7 the batch holds two GET entries, "/objects/category/7" and then
            // "/objects/category/7/nodes", each with an empty data object. The reply array is read
            // back by these positions, so their order matters.
            JSONObject cate = new JSONObject();
            JSONObject nodes = new JSONObject();
            try {
                cate.put("method", "GET");
                cate.put("relative_url", "/objects/category/"+response.getRequest().getSectionId());
                cate.put("data", new JSONObject());
                
                nodes.put("method", "GET");
                nodes.put("relative_url", "/objects/category/"+response.getRequest().getSectionId()+"/nodes");
                nodes.put("data", new JSONObject());
            } catch (Exception e) { }
            JSONArray batch = new JSONArray();
            batch.put(cate);
            batch.put(nodes);
            HashMap<String, String> post_params = new HashMap<String, String>();
            // The whole batch travels as a single form field named batch, holding the JSON array
            // text.
            post_params.put("batch", batch.toString());
            ApiLoader.post(response.getRequest().getContext(),
                    "/v2/batch", 
                    null,
                    post_params, 
                    new Http.HttpListener() {
                        @Override
                        public void onProgress(long time, HttpRequestBase httprequest,
                                HttpResponse httpresponse) 
                        {
                            if (listener != null) {
                                listener.onProgress(time, httprequest, httpresponse);
                            }
                        }
                        @Override
                        public void onTimeout(int timeout, HttpRequestBase httprequest) {
                            if (listener != null) {
                                listener.onTimeout(timeout, httprequest);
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
                                HttpResponse httpresponse) 
                        {
                            JSONObject nodes;
                            JSONObject cate;
                            // Element 0 carries the category reply and element 1 the nodes reply;
                            // "{}" is passed as the default body text for each.
                            JSONArray array = Util.toJSONArray(new String(content));
                            cate = Util.toJSON(
                                    Util.jsonGetString(Util.jarrayGetObject(array, 0), "body", "{}"));
                            Category category = new Category(cate);
                            // The data is replaced by the category's exported map before items are
                            // put, so the items go into that map rather than into any earlier
                            // data.
                            response.setData(category.exportDataMap());
                            // Each reply body is saved under the v2 path of the object it answers,
                            // not under the batch path it arrived on.
                            category.saveData(response, 
                                    ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId()),
                                    Util.jsonGetString(Util.jarrayGetObject(array, 0), "body", "{}"));
                            
                            nodes = Util.toJSON(
                                    Util.jsonGetString(Util.jarrayGetObject(array, 1), "body", "{}"));
                            response.getData().put("items", parseCatesData(nodes));
                            new Photo(null).saveData(response, 
                                    ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId() + "/nodes"),
                                    Util.jsonGetString(Util.jarrayGetObject(array, 1), "body", "{}"));
                            if (listener != null) {
                                listener.onComplete(statueCode, content, httpresponse);
                            }
                        }
                   }
            );
        }
        return response;
    }
    
    public static Response nodes(final Response response,
            final Http.HttpListener listener) 
    {
        return preview(response, listener);
    }
    
    /**
     * Used for a single node when no extra map was passed. An empty data map is set on the
     * response right away, and the callback later fills it with the node's category id and title
     * and a one-item list holding the node's exported map.
     */
    public static Response preview(final Response response,
            final Http.HttpListener listener) 
    {
        response.setData(response.getRequest().getExtra());
        if (response.getData() == null) {
            final HashMap<String, Object> data = new HashMap<String, Object>();
            final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
            ApiLoader.get(response.getRequest().getContext(),
                    "/v2/objects/node/" + response.getRequest().getSectionId(), 
                    null, 
                    new Http.HttpListener() {
                        // Progress, timeout and error are ignored here, so the data map stays
                        // empty when the fetch does not complete.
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
                        @Override
                        public void onComplete(int statueCode, byte[] content,
                                HttpResponse response) 
                        {
                            JSONObject json = Util.toJSON(new String(content));
                            Photo photo = new Photo(null);
                            photo.applyData(json);
                            items.add(photo.exportDataMap());
                            // id and title come from the node's nested category object, with null
                            // passed as the default when either is absent.
                            data.put("id", 
                                    Util.jsonGetString(Util.jsonGetObject(json, "category"), "id", null));
                            data.put("title", 
                                    Util.jsonGetString(Util.jsonGetObject(json, "category"), "title", null));
                            data.put("items", items);
                        }
                    });
            response.setData(data);
        }
        return response;
    }

    /**
     * Builds Category maps when the current response data has has_category true, and Photo maps
     * otherwise, one per element of the reply's "data" array; with no such array the list is
     * empty. The flag is read per element from the response data, so call this while that data is
     * still the board map.
     */
    public static ArrayList<HashMap<String, Object>> parseIndexData(
            Response response, JSONObject json) 
    {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        JSONArray data = Util.jsonGetArray(json, "data");
        if (data != null) {
            for (int i=0; i<data.length(); i++) {
                if ((Boolean) response.getData().get("has_category")) {
                    Category category = new Category(Util.jarrayGetObject(data, i));
                    items.add(category.exportDataMap());
                } else {
                    Photo photo = new Photo(null);
                    photo.applyData(Util.jarrayGetObject(data, i));
                    items.add(photo.exportDataMap());
                }
            }
        }
        return items;
    }

    /**
     * Always builds Photo maps, one per element of the "data" array and in array order; with no
     * array the result is an empty list.
     */
    public static ArrayList<HashMap<String, Object>> parseCatesData(JSONObject json) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        JSONArray nodes = Util.jsonGetArray(json, "data");
        if (nodes != null) {
            for (int i=0; i<nodes.length(); i++) {
                Photo photo = new Photo(null);
                photo.applyData(Util.jarrayGetObject(nodes, i));
                items.add(photo.exportDataMap());
            }
        }
        return items;
    }
    
}
