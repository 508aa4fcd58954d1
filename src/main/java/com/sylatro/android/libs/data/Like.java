/*
 * Stores one like as a member_id, a sylatro_num and a liked_at long, copied to and from columns of
 * the same names. fetchDataWithCursor reads only the first row of the cursor and leaves the fields
 * unchanged when the cursor is null or empty.
 */
package com.sylatro.android.libs.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.sylatro.android.libs.Data;

/**
 * Records when a member liked a sylatro_num; liked_at is stored as a long in the "liked_at" column.
 */
public class Like extends Data  {

	private String member_id = null;
	private String sylatro_num = null;
	private long liked_at = 0;

	
	public Like() {
		super();
		// The no-argument form starts with liked_at at 0, which isValid treats as unset until
		// setLikedAt or a cursor read gives it a positive value.
		init(null, null, 0);
	}

	public Like(String member_id, String sylatro_num, long liked_at) {
		super();
		init(member_id, sylatro_num, liked_at);
	}
	
	private void init(String member_id, String sylatro_num, long liked_at) {
		setMemberId(member_id);
		setSylatroNum(sylatro_num);
		setLikedAt(liked_at);
	}

	public void setMemberId(String member_id) {
		this.member_id = member_id;
	}
	
	public void setSylatroNum(String sylatro_num) {
		this.sylatro_num = sylatro_num;
	}
	
	public void setLikedAt(long liked_at) {
		this.liked_at = liked_at;
	}
	
	public String getMemberId() {
		return member_id;
	}
	
	public String getSylatroNum() {
		return sylatro_num;
	}
	
	public long getLikedAt() {
		return liked_at;
	}
	
	public boolean isValid() {
		// Unlike the url, uri and json checks in the other records, empty strings pass here; only
		// nulls and a liked_at of zero or below fail.
		return member_id != null && sylatro_num != null && liked_at > 0;
	}
	
	public void fetchDataWithCursor(Cursor cursor) {
		if (cursor != null && cursor.moveToFirst()) {
			setSylatroNum(cursor.getString(cursor.getColumnIndex("sylatro_num")));
			setMemberId(cursor.getString(cursor.getColumnIndex("member_id")));
			setLikedAt(cursor.getLong(cursor.getColumnIndex("liked_at")));
		}
	}
	
	public ContentValues getContentValues() {
		
		ContentValues cv = new ContentValues();
		
		cv.put("sylatro_num", sylatro_num);
		cv.put("member_id", member_id);
		cv.put("liked_at", liked_at);
		
		return cv;
	}
}
