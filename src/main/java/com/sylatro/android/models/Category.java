/*
 * Holds one category record parsed from JSON and stores or fetches raw JSON text in the "jsons"
 * table, keyed by uri. The constructor sets the table and runs applyData. exportDataMap flattens
 * the fields into a map. saveData and getLocalData write and read a JSON string for a given uri,
 * using the Android context obtained through the Response's request.
 */
package com.sylatro.android.models;

import android.content.ContentValues;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.data.Model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Category extends Model {
	
	private int id_v1 = 0;
	private int node_counts = 0;
	private int update_counts = 0;
	private String id = null;
	private String uri = null;
	private String type = null;
	private String title = null;
	private String uri_v1 = null;
	private String picture = null;
	private String sylatro_num = null;
	private String updated_at = null;
	private String created_at = null;
	private String description = null;
	private String content_type = null;
	private boolean has_picture = false;
	private boolean has_category = false;
	
	public Category(JSONObject category) {
		super(category);
		table = "jsons";
		if (category != null) applyData(category);
	}
	
	/**
	 * As in Board, each key falls back to the field's current value. Picture comes from the
	 * "mobile@2x" entry of the nested object.
	 */
	public void applyData(JSONObject category) {
		id = Util.jsonGetString(category, "id", id);
		uri = Util.jsonGetString(category, "uri", uri);
		id_v1 = Util.jsonGetInt(category, "id_v1", id_v1);
		type = Util.jsonGetString(category, "type", type);
		title = Util.jsonGetString(category, "title", title);
		uri_v1 = Util.jsonGetString(category, "uri_v1", uri_v1);
		sylatro_num = Util.jsonGetString(category, "sylatro_num", sylatro_num);
		created_at = Util.jsonGetString(category, "created_at", created_at);
		updated_at = Util.jsonGetString(category, "updated_at", updated_at);
		node_counts = Util.jsonGetInt(category, "node_counts", node_counts);
		description = Util.jsonGetString(category, "description", description);
		has_picture = Util.jsonGetBoolean(category, "has_picture", has_picture);
		update_counts = Util.jsonGetInt(category, "update_counts", update_counts);
		content_type = Util.jsonGetString(category, "content_type", content_type);
		has_category = Util.jsonGetBoolean(category, "has_category", has_category);
		picture = Util.jsonGetString(Util.jsonGetObject(category, "picture"), "mobile@2x", picture);
		// Turns an empty description into null, so exportDataMap gives null for both a missing and
		// an empty description.
		if (description == null || description.length() == 0) description = null;
	}
	
	public HashMap<String, Object> exportDataMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("uri", uri);
		map.put("type", type);
		map.put("title", title);
		map.put("id_v1", id_v1);
		map.put("uri_v1", uri_v1);
		map.put("picture", picture);
		map.put("sylatro_num", sylatro_num);
		map.put("updated_at", updated_at);
		map.put("created_at", created_at);
		map.put("node_counts", node_counts);
		map.put("description", description);
		map.put("has_picture", has_picture);
		map.put("content_type", content_type);
		map.put("has_category", has_category);
		map.put("update_counts", update_counts);
		return map;
	}
	
	/**
	 * Stores json under the uri argument, which shadows the uri field. The row is selected with
	 * "uri=?" and that uri as its one argument, and the same values are passed to the inherited
	 * save.
	 */
	public void saveData(Response response, String uri, String json) {
		ContentValues values = new ContentValues();
		values.put("uri", uri);
		values.put("json", json);
		
		save(response.getRequest().getContext(), "uri=?", new String[] {uri}, values);
	}
	
	/**
	 * Selects rows of "jsons" whose uri equals url and returns the json column of the first row.
	 * Returns null when the select returns null or no rows. It reads the same two columns that
	 * saveData writes.
	 */
	public String getLocalData(Response response, String url) {
		String[] columns = new String[] {"uri", "json"};
		String[] params = new String[] {url};
		ArrayList<HashMap<String, Object>> results = Database.select(
				response.getRequest().getContext(), "jsons", columns, "uri=?", params);
		return results != null && results.size() > 0 ? (String) results.get(0).get("json") : null;
	}
	
}
