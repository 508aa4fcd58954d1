/*
 * Holds a url and field string pair that moves between a database row and ContentValues:
 * fetchDataWithCursor fills both from the first row of a cursor, getContentValues writes them back
 * under the same "url" and "field" column names, and isValid reports whether both are set.
 */
package com.sylatro.android.libs.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylatro.android.libs.Data;

public class Correspond extends Data  {

	private String url = null;
	private String field = null;

	
	public Correspond() {
		super();
		init(null, null);
	}

	public Correspond(String url) {
		super();
		init(url, null);
	}
	
	public Correspond(String url, String field) {
		super();
		init(url, field);
	}
	
	private void init(String url, String field) {
		setUrl(url);
		setfield(field);
	}

	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setfield(String field) {
		this.field = field;
	}
	
	public String getfield() {
		return field;
	}
	
	public boolean isValid() {
		return url != null && url.length() > 0 && field != null && field.length() > 0;
	}
	
	public void fetchDataWithCursor(Cursor cursor) {
		// Only the first row is read, and a null or empty cursor leaves the current values
		// untouched.
		if (cursor != null && cursor.moveToFirst()) {
			setUrl(cursor.getString(cursor.getColumnIndex("url")));
			setfield(cursor.getString(cursor.getColumnIndex("field")));
		}
	}
	
	public ContentValues getContentValues() {
		
		ContentValues cv = new ContentValues();
		
		cv.put("url", url);
		cv.put("field", field);
		
		return cv;
	}
}
