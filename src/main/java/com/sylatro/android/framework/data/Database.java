/*
 * Runs select, insert, update and delete on a local SQLite database whose name and table SQL come
 * by reflection from a Config class. Each synchronized method opens a fresh helper at schema
 * version 2 and works on a writable handle. It closes the cursor, database and helper in finally,
 * so no connection outlives a call. select turns each row into a column-name map, reading types
 * with Cursor.getType on newer platforms and with SQLite typeof on older ones. The helper creates
 * the tables from Config on first open; on upgrade it moves the images table's blobs into files
 * and then drops that table.
 */
package com.sylatro.android.framework.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

public class Database {
	protected static DatabaseHelper helper = null;
	protected static SQLiteDatabase db = null;
	
	/**
	 * Returns one map per row, an empty list when nothing matches, and null when any exception
	 * occurs. The finally block still closes everything before that null is returned.
	 */
	public synchronized static ArrayList<HashMap<String, Object>> select(Context context, String table, String[] columns, String selection, String[] selectionArgs) {
		DatabaseHelper helper = new DatabaseHelper(context, getDBName(context), null, 2);
		SQLiteDatabase db = null;
		Cursor c = null;
		ArrayList<HashMap<String, Object>> resultSet = new ArrayList<HashMap<String, Object>>();
		try {
			db = helper.getWritableDatabase();
			c = db.query(table, columns, selection, selectionArgs, null, null, null, null);
			while (c.moveToNext()) {
				HashMap<String, Object> tmp = new HashMap<String, Object>();
				String[] names = c.getColumnNames();
				for (String name : names) {
					int index = c.getColumnIndex(name);
					// True from API 11 (Honeycomb) on, where Cursor.getType exists; in this branch
					// integers come back as Long and reals as Float.
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
						switch (c.getType(index)) {
							case Cursor.FIELD_TYPE_NULL:
								tmp.put(name, null);
								break;
							case Cursor.FIELD_TYPE_INTEGER:
								tmp.put(name, c.getLong(index));
								break;
							case Cursor.FIELD_TYPE_FLOAT:
								tmp.put(name, c.getFloat(index));
								break;
							case Cursor.FIELD_TYPE_STRING:
								tmp.put(name, c.getString(index));
								break;
							case Cursor.FIELD_TYPE_BLOB:
								tmp.put(name, c.getBlob(index));
								break;
						}
					} else {
						if (c.isNull(index)) {
							tmp.put(name, null);
							continue;
						}
						// Cursor.getType is not available here, so ask SQLite for the column type
						Cursor typeCursor = db.rawQuery("select typeof (" + name + ") from " + table, null);
						typeCursor.moveToFirst();
						String type = typeCursor.getString(0);
						typeCursor.close();
						if (type.equalsIgnoreCase("BLOB")) {
							tmp.put(name, c.getBlob(index));
						} else if (type.equalsIgnoreCase("INTEGER")) {
							tmp.put(name, c.getInt(index));
						} else if (type.equalsIgnoreCase("REAL")) {
							tmp.put(name, c.getFloat(index));
						} else if (type.equalsIgnoreCase("TEXT")) {
							tmp.put(name, c.getString(index));
						}
					}
				}
				resultSet.add(tmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (c != null) c.close();
			if (db != null) db.close();
			helper.close();
		}
		
		return resultSet;
	}
	
	public synchronized static boolean insert(Context context, String table, String nullColumnHack, ContentValues initialValues) {
		DatabaseHelper helper = new DatabaseHelper(context, getDBName(context), null, 2);
		boolean success = false;
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			long rId = db.insert(table, nullColumnHack, initialValues);
			// SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
			// success.
			if (rId > 0) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (db != null) db.close();
			helper.close();
		}
	
		return success;
	}
	
	public synchronized static boolean update(Context context, String table, ContentValues values, String whereClause, String[] whereArgs) {
		DatabaseHelper helper = new DatabaseHelper(context, getDBName(context), null, 2);
		boolean success = false;
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			int affected = db.update(table, values, whereClause, whereArgs);
			// Zero matching rows returns false, the same as an error.
			if (affected > 0) {
				success = true;
			}
		} catch (Exception e) {
			success = false;
		} finally {
			if (db != null) db.close();
			helper.close();
		}
	
		return success;
	}
	
	public synchronized static boolean delete(Context context, String table, String whereClause, String[] whereArgs) {
		DatabaseHelper helper = new DatabaseHelper(context, getDBName(context), null, 2);
		boolean success = false;
		SQLiteDatabase db = null;
		try {
			db = helper.getWritableDatabase();
			int affected = db.delete(table, whereClause, whereArgs);
			if (affected > 0) {
				success = true;
			}
		} catch (Exception e) {
			success = false;
		} finally {
			if (db != null) db.close();
			helper.close();
		}
	
		return success;
	}
	
	
	/**
	 * Reads the public static field database_name from com.sylatro.android.Config. Any failure
	 * yields null, which SQLiteOpenHelper treats as an in-memory database.
	 */
	private static String getDBName(Context context) {
		String name = null;
		try {
			String config_package = "com.sylatro.android.Config";
			Class<?> config = Class.forName(config_package);
			name = (String)config.getField("database_name").get(config);
		} catch (Exception e) {
			
		}
		
		return name;
	}
	
	
	public static class DatabaseHelper extends SQLiteOpenHelper {
	
		private Context context = null;
	
		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
			this.context = context;
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				String config_package = "com.sylatro.android.Config";
				Class<?> config = Class.forName(config_package);
				// Executes each statement in Config.tables in order. An exception stops the
				// remaining statements and is swallowed.
				String[] sqls = (String[])config.getField("tables").get(config);
				for (String sql : sqls) {
					 db.execSQL(sql);
				}
			} catch (Exception e) {
				
			}
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
			try {
				String[] columns = new String[2];
				columns[0] = "url";
				columns[1] = "body";
				
				Cursor cursor = db.query("images", columns, null, null, null, null, null, null);
				if (cursor.moveToFirst()) {
					while (cursor.isAfterLast() == false) {
						try {
							String name = cursor.getString(cursor.getColumnIndex("url"));
							byte[] body = cursor.getBlob(cursor.getColumnIndex("body"));
							ImageLoader.witeByteToFile(name, body);
						} catch (OutOfMemoryError oom) {
							
						}
						System.gc();
						cursor.moveToNext();
					}
				}
				
				db.execSQL("DROP TABLE IF EXISTS images");
			} catch (Exception e) {
				
			}
		}
	}
}
