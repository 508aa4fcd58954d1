/*
 * Keeps a uri together with JSON text and the JSONObject parsed from it, stored in the "uri" and
 * "json" columns. Both setJson overloads keep the string and the object in step: setting text
 * parses it, and setting an object serializes it. Because a cursor read goes through the text
 * overload, loading a row also yields a parsed object.
 */
package com.sylatro.android.libs.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylatro.android.libs.Data;

import org.json.JSONObject;

public class Json extends Data  {

	private String uri = null;
	private String jsonStr = null;
	private JSONObject jsonObject = null;

	
	public Json() {
		super();
		init(null, null);
	}

	public Json(String uri) {
		super();
		init(uri, null);
	}
	
	public Json(String uri, String jsonStr) {
		super();
		init(uri, jsonStr);
	}
	
	public Json(String uri, JSONObject jsonObject) {
		super();
		init(uri, null);
		setJson(jsonObject);
	}
	
	private void init(String uri, String jsonStr) {
		setUri(uri);
		setJson(jsonStr);
	}
	
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public String getUri() {
		return uri;
	}
	
	/**
	 * Text that fails to parse is still stored, so getJsonString can return it while getJsonObject
	 * returns null and isValid returns false.
	 */
	public void setJson(String jsonStr) {
		this.jsonStr = jsonStr;
		try {
			JSONObject j = new JSONObject(jsonStr);
			jsonObject = j;
		} catch(Exception e) {
			// null or unparsable text leaves no object
			jsonObject = null;
		}
	}

	public String getJsonString() {
		return jsonStr;
	}
	
	public void setJson(JSONObject jsonObject) {
		this.jsonObject = jsonObject;
		jsonStr = jsonObject.toString();
	}
	
	public JSONObject getJsonObject() {
		return jsonObject;
	}
	
	public boolean isValid() {
		return uri != null && uri.length() > 0 && jsonStr != null && jsonStr.length() > 0 && jsonObject != null;
	}
	
	public void fetchDataWithCursor(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			setUri(cursor.getString(cursor.getColumnIndex("uri")));
			setJson(cursor.getString(cursor.getColumnIndex("json")));
		}
	}
	
	public ContentValues getContentValues() {
		
		ContentValues cv = new ContentValues();
		
		cv.put("uri", uri);
		// Only the text is written, and the object is rebuilt by setJson when the row is read back
		// through fetchDataWithCursor.
		cv.put("json", jsonStr);
		
		return cv;
	}
}
