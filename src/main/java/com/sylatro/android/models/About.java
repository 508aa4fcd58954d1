/*
 * Model for a JSON page record kept in the "jsons" table. applyData copies chosen keys from the
 * JSON into fields, passing each field's current value along with its key, and takes body from the
 * nested "data" object and icon from the "mobile@2x" key of "picture". saveData stores the raw
 * JSON under a key that DataStorage.formatV1ApiString builds from the response. getLocalData looks
 * up that same key and feeds the stored text back through applyData, so both calls must be given
 * matching responses.
 */
package com.sylatro.android.models;

import android.content.ContentValues;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.DataStorage;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.data.Model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class About extends Model {

	private int id_v1 = 0;
	private String id = null;
	private String icon = null;
	private String uri = null;
	private String uri_v1 = null;
	private String type = null;
	private String css = null;
	private String body = null;
	private String title = null;
	private String updated_at = null;
	private boolean has_category = false;
	private int view_mode = 0;
	private int section_mode = 0;
	private String section_empty_view = null;
	private String head_background = null;
	private String head_title_image = null;
	
	public About(JSONObject data) {
		super(data);
		// Matches the table name that getLocalData queries directly.
		table = "jsons";
	}
	
	public void applyData(JSONObject data) {
		this.data = data;
		id = Util.jsonGetString(this.data, "id", id);
		uri = Util.jsonGetString(this.data, "uri", uri);
		id_v1 = Util.jsonGetInt(this.data, "id_v1", id_v1);
		uri_v1 = Util.jsonGetString(this.data, "uri_v1", uri);
		type = Util.jsonGetString(this.data, "type", type);
		title = Util.jsonGetString(this.data, "title", title);
		updated_at = Util.jsonGetString(this.data, "updated_at", updated_at);
		JSONObject data_data = Util.jsonGetObject(this.data, "data");
		body = Util.jsonGetString(data_data, "body", body);
		icon = Util.jsonGetString(Util.jsonGetObject(this.data, "picture"), "mobile@2x", icon);
	}
	
	/**
	 * The row is written under the formatted request string, and the existing row is matched by
	 * that same string, so an update hits the same row.
	 */
	public boolean saveData(Response response) {
		boolean result = false;
		
		// Without applied data, nothing is written and false is returned.
		if (data != null) {
			String key = DataStorage.formatV1ApiString(response);
			ContentValues values = new ContentValues();
			values.put("uri", key);
			values.put("json", data.toString());
			result = save(response.getRequest().getContext(), "uri=?", new String[]{key}, values);
		}
		
		return result;
	}
	
	public HashMap<String, Object> exportDataMap() {
		
		// Builds a flat map of the parsed fields, and any field that was never filled stays null
		// in it.
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		map.put("id", id);
		map.put("id_v1", id);
		map.put("uri", uri);
		map.put("type", type);
		map.put("title", title);
		map.put("body", body);
		
		return map;
	}
	
	public void getLocalData(Response response) {
		
		String sql_columns[] = { "uri", "json" };
		String sql_args[] = { DataStorage.formatV1ApiString(response) };
		ArrayList<HashMap<String, Object>> data_list = Database.select(response.getRequest().getContext(), "jsons", sql_columns, "uri=?", sql_args);
		
		// When no row matches, every field is left as it was; otherwise only the first row's
		// "json" text is applied.
		if (data_list != null && data_list.size() > 0) {
			HashMap<String, Object> data_map = data_list.get(0);
			String json_str = (String)data_map.get("json");
			applyData(Util.toJSON(json_str));
		}
	}
}
