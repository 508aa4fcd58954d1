package com.sylatro.android.libs.bases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.sylatro.android.framework.data.Database.DatabaseHelper;
import com.sylatro.android.libs.Data;
import com.sylatro.android.libs.data.Correspond;
import com.sylatro.android.libs.data.Fav;
import com.sylatro.android.libs.data.Json;
import com.sylatro.android.libs.data.Like;

/**
 * The base class for all database interface.
 */
public class Database {
	/**
	 * SQLite Helper to open database.
	 */
	protected static DatabaseHelper helper = null;
	
	/**
	 * SQLite database.
	 */
	protected static SQLiteDatabase db = null;
	
	
	/**
	 * Select the first matching row from database as result data.
	 * @param context
	 * The context to operate database.
	 * @param table
	 * The name of table or view.
	 * @param columns
	 * The columns to return.
	 * @param where
	 * A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself). Passing null will return all rows for the given table.
	 * @param wheres
	 * You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection. The values will be bound as Strings.
	 * @return
	 * Select result data of the first row, OR null if no row matched.
	 * OR, NULL if error exist.
	 */
	public static Data select(Context context, String table, String[] columns, String where, String[] wheres) {
		// Each call opens its own helper and connection and closes both in finally, so no
		// connection outlives the call.
		DatabaseHelper helper = new DatabaseHelper(context, "sylatro.sqlite", null, 2);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Data data = null;
		
		try {
			db = helper.getWritableDatabase();
			cursor = db.query(table, columns, where, wheres, null, null, null, null);
			
			// An empty result leaves data null, so the method returns null both for "no row" and
			// for an error.
			if (cursor.moveToFirst()) {
				// Only these four table names map to a Data subtype. Any other table leaves data
				// null, the fetch below throws, and the catch returns null.
				if (table.equals("jsons"))
					data = new Json();
				if (table.equals("favs"))
					data = new Fav();
				if (table.equals("likes"))
					data = new Like();
				if (table.equals("corresponds"))
					data = new Correspond();
				
				// Reads only the row the cursor is on, so any later matching rows are ignored.
				data.fetchDataWithCursor(cursor);
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
			helper.close();
		}
		return data;
	}
	
	/**
	 * Insert a row into the table.
	 * @param context
	 * The context to operate database.
	 * @param table
	 * The table to insert the row into.
	 * @param nullColumnHack
	 * optional; may be null. SQL doesn't allow inserting a completely empty row without naming at least one column name. If your provided values is empty, no column names are known and an empty row can't be inserted. If not set to null, the nullColumnHack parameter provides the name of nullable column name to explicitly insert a NULL into in the case where your values is empty. 
	 * @param values
	 * Data for the row in content values.
	 * @return
	 * true if insert successfully, OR false if error exist.
	 */
	public static boolean insert(Context context, String table, String nullColumnHack, ContentValues values) {
		DatabaseHelper helper = new DatabaseHelper(context, "sylatro.sqlite", null, 2);
		SQLiteDatabase db = null;
		boolean ret = false;
		
		try {
			db = helper.getWritableDatabase();
			
			// SQLiteDatabase.insert returns the new row id, or -1 on failure. A positive id counts
			// as success.
			if (db.insert(table, nullColumnHack, values) > 0)
				ret = true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null)
				db.close();
			helper.close();
		}
		return ret;
	}

	/**
	 * Update rows in the database.
	 * @param context
	 * The context to operate database.
	 * @param table
	 * The table to update in.
	 * @param values
	 * New data for the row in content values.
	 * @param where
	 * Optional WHERE clause to apply (excluding the WHERE itself). Passing null will update all rows.
	 * @param whereArgs
	 * You may include ?s in where clause, which will be replaced by the values from whereArgs, in order that they appear in the clause. The values will be bound as Strings.
	 * @return
	 * true if any row was updated, OR false if none or error exist.
	 */
	public static boolean update(Context context, String table, ContentValues values, String where, String[] whereArgs) {
		DatabaseHelper helper = new DatabaseHelper(context, "sylatro.sqlite", null, 2);
		SQLiteDatabase db = null;
		boolean ret = false;
		
		try {
			db = helper.getWritableDatabase();
			
			// A WHERE that matches no rows is not an error here, but it still returns false.
			if (db.update(table, values, where, whereArgs) > 0)
				ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Max-Database", e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
			helper.close();
		}
		return ret;
	}

	/**
	 * Delete rows in the database.
	 * @param context
	 * The context to operate database.
	 * @param table
	 * The table to delete from.
	 * @param where
	 * Optional WHERE clause to apply (excluding the WHERE itself). Passing null will delete all rows.
	 * @param whereArgs
	 * You may include ?s in where clause, which will be replaced by the values from whereArgs, in order that they appear in the clause. The values will be bound as Strings.
	 * @return
	 * true if delete successfully, OR false if error exist.
	 */
	public static boolean delete(Context context, String table, String where, String[] whereArgs) {
		DatabaseHelper helper = new DatabaseHelper(context, "sylatro.sqlite", null, 2);
		SQLiteDatabase db = null;
		boolean ret = false;
		
		try {
			db = helper.getWritableDatabase();
			
			// As with update, deleting zero rows returns false even though nothing failed.
			if (db.delete(table, where, whereArgs) > 0)
				ret = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("Max-Database", e.toString());
			return false;
		} finally {
			if (db != null)
				db.close();
			helper.close();
		}
		return ret;
	}
}
