/*
 * Contract for records that map to database rows and back, with a validity check.
 */
package com.sylatro.android.libs;

import android.content.ContentValues;
import android.database.Cursor;

public abstract class Data {
	public abstract ContentValues	getContentValues	();
	public abstract void			fetchDataWithCursor	(Cursor data);

	public abstract boolean isValid ();
}
