/*
 * Loads video boards, categories with their nodes, and single video nodes from the v2 API into a
 * Response's data map, using Video and Category models. Every action returns the Response it was
 * given. When no extra map came with the request, an ApiLoader callback adds "items", saves the
 * reply text through saveData and then notifies the caller's listener. nodes reuses preview and
 * then narrows the data down to its first item, when items are present.
 */
package com.sylatro.android.controllers;

import com.sylatro.android.framework.action.Controller;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.Video;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class VideoController extends Controller {
    
    /**
     * Picks a board from M4App.boards by the "position" query value and requests its categories or
     * nodes; items appear only once the completion callback has run.
     */
    public static Response index(final Response response,
            final Http.HttpListener listener) 
    {
        if (response.getRequest().getExtra() != null) {
            response.setData(response.getRequest().getExtra());
        } else {
            // A missing or non-numeric position makes parseInt throw NumberFormatException before
            // anything is requested.
            int position = Integer.parseInt(
                    response.getRequest().getQuery().get("position"));
            response.setData(M4App.boards.get(position));
            String itemFix = "/nodes";
            // For a board with id 3, has_category true gives "/v2/objects/3/categories" and false
            // gives "/v2/objects/3/nodes". A missing flag throws NullPointerException on unboxing.
            if ((Boolean) response.getData().get("has_category")) {
                itemFix = "/categories";
            }
            final String api = "/v2/objects/"+response.getData().get("id")+itemFix;
            ApiLoader.get(
                response.getRequest().getContext(), 
                api,
                null,
                new Http.HttpListener() {
                    // Progress, timeout and error just pass through to the caller's listener, when
                    // there is one.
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

                    // parseIndexData must run while the data is still the board map, since it
                    // reads has_category from there. Saving comes next, and the listener is called
                    // last so that it already sees the items.
                    @Override
                    public void onComplete(int statueCode, byte[] content,
                            HttpResponse httpresponse) 
                    {
                        response.getData().put("items", 
                                parseIndexData(response, Util.toJSON(new String(content))));
                        new Video(null).saveData(response, ApiLoader.composeApi(api), new String(content));
                        if (listener != null) {
                            listener.onComplete(statueCode, content, httpresponse);
                        }
                    }
                });
        }
        return response;
    }
    
    /**
     * Fetches a category and its nodes for the request's section id in a single POST to /v2/batch.
     */
    public static Response cates(final Response response,
            final Http.HttpListener listener) 
    {
        if (response.getRequest().getExtra() != null) {
            response.setData(response.getRequest().getExtra());
        } else {
            // For section id 12 the batch lists "/objects/category/12" first and
            // "/objects/category/12/nodes" second, each as a GET with an empty data object. The
            // reply is read back by these same indices.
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
            // The batch is sent as one form field, batch, holding the JSON array text.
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
                            // Index 0 is the category reply and index 1 the nodes reply; "{}" is
                            // passed as the default body for each.
                            JSONArray array = Util.toJSONArray(new String(content));
                            JSONObject cate = Util.toJSON(Util.jsonGetString(Util.jarrayGetObject(array, 0), "body", "{}"));
                            Category category = new Category(cate);
                            // The category's exported map becomes the data before items are put,
                            // so the node list is attached to that map.
                            response.setData(category.exportDataMap());
                            // Each body is saved under the v2 path of the object it describes, not
                            // under /v2/batch.
                            category.saveData(response, 
                                    ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId()),
                                    Util.jsonGetString(Util.jarrayGetObject(array, 0), "body", "{}"));
                            
                            JSONObject nodes = Util.toJSON(Util.jsonGetString(Util.jarrayGetObject(array, 1), "body", "{}"));
                            response.getData().put("items", parseCatesData(nodes));
                            new Video(null).saveData(response, 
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
    
    /**
     * Nodes use the preview action; the detail page reads the node's own map, its one item.
     */
    @SuppressWarnings("unchecked")
    public static Response nodes(final Response response,
            final Http.HttpListener listener) 
    {
        // After preview, the data is either the request's extra map or the map that preview's
        // callback fills with id, title and items.
        preview(response, listener);
        ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
        // The data becomes the first item only when a non-empty items list is already there. In
        // any other case the data stays exactly as preview left it, for example an extra without
        // items, or a fetched map whose callback has not yet run.
        if (items != null && !items.isEmpty()) response.setData(items.get(0));
        return response;
    }
    
    public static Response preview(final Response response,
            final Http.HttpListener listener) 
    {
        // The page reads this response on the main thread meanwhile: its data never goes null.
        if (response.getRequest().getExtra() != null) response.setData(response.getRequest().getExtra());
        else {
            // These two objects are set on the response before the callback runs; the callback
            // adds to the same objects rather than replacing the data.
            final HashMap<String, Object> data = new HashMap<String, Object>();
            final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
            ApiLoader.get(response.getRequest().getContext(),
                    "/v2/objects/node/" + response.getRequest().getSectionId(), 
                    null, 
                    new Http.HttpListener() {
                        // Progress, timeout and error are ignored, so the data map stays empty if
                        // the fetch fails.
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
                            // The reply text, decoded with the platform default charset, is the
                            // node itself; it becomes the single item of the list.
                            JSONObject json = Util.toJSON(new String(content));
                            Video video = new Video(null);
                            video.applyData(json);
                            items.add(video.exportDataMap());
                            // id and title are read from the node's nested category object, with
                            // null passed as the default.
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
     * Produces Category maps when the response data has has_category true and Video maps
     * otherwise, one per element of "data"; an absent array gives an empty list. has_category is
     * looked up per element, so the data must still be the board map.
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
                    Video video = new Video(null);
                    video.applyData(Util.jarrayGetObject(data, i));
                    items.add(video.exportDataMap());
                }
            }
        }
        return items;
    }

    /**
     * Makes one Video map per element of the "data" array, keeping array order; with no array the
     * list is empty.
     */
    public static ArrayList<HashMap<String, Object>> parseCatesData(JSONObject json) {
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        JSONArray nodes = Util.jsonGetArray(json, "data");
        if (nodes != null) {
            for (int i=0; i<nodes.length(); i++) {
                Video video = new Video(null);
                video.applyData(Util.jarrayGetObject(nodes, i));
                items.add(video.exportDataMap());
            }
        }
        return items;
    }
    
}
