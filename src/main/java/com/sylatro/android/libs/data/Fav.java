/*
 * Pairs a member_id with a uri and maps them to and from the "member_id" and "uri" columns. The
 * one-argument constructor sets only member_id, so the uri must still be set before isValid can
 * return true.
 */
package com.sylatro.android.libs.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylatro.android.libs.Data;

public class Fav extends Data  {

	private String uri = null;
	private String member_id = null;

	
	public Fav() {
		super();
		init(null, null);
	}

	public Fav(String member_id) {
		super();
		init(member_id, null);
	}
	
	public Fav(String member_id, String uri) {
		super();
		init(member_id, uri);
	}
	
	private void init(String member_id, String uri) {
		setMemberID(member_id);
		setUri(uri);
	}

	public void setUri(String uri) {
		this.uri = uri;
	}
	
	public String getUri() {
		return uri;
	}
	
	public void setMemberID(String member_id) {
		this.member_id = member_id;
	}
	
	public String getMemberID() {
		return member_id;
	}
	
	/**
	 * Both fields must be non-null and at least one character long, and a null or zero-length
	 * value in either one makes the record invalid.
	 */
	public boolean isValid() {
		return uri != null && uri.length() > 0 && member_id != null && member_id.length() > 0;
	}
	
	public void fetchDataWithCursor(Cursor cursor) {
		// As with the other records, only the cursor's first row is read.
		if (cursor != null && cursor.moveToFirst()) {
			setUri(cursor.getString(cursor.getColumnIndex("uri")));
			setMemberID(cursor.getString(cursor.getColumnIndex("member_id")));
		}
	}
	
	public ContentValues getContentValues() {
		
		ContentValues cv = new ContentValues();
		
		cv.put("uri", uri);
		cv.put("member_id", member_id);
		
		return cv;
	}
}
