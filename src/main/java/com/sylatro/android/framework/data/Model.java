/*
 * Base for records stored in one table, named by the table field, which must be set before save,
 * find or delete. save looks up rows with the given selection and updates them when any match;
 * otherwise it inserts initialValues.
 */
package com.sylatro.android.framework.data;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public abstract class Model {
	
	public JSONObject data = null;
	public JSONObject style = null;
	public String table = null;
	
	public Model(JSONObject data) {
		this.data = data;
	}
	
	public boolean save(Context context, String selection, String[] args, ContentValues initialValues) {
		Set<Map.Entry<String, Object>> result = initialValues.valueSet();
		Iterator it = result.iterator();
		String[] columns = new String[result.size()];
		for (int i = 0; it.hasNext(); i++) {
			// The queried columns are exactly the keys of initialValues.
			columns[i] = (String) ((Entry)it.next()).getKey();
		}
		ArrayList<HashMap<String, Object>> resultSet = find(context, columns, selection, args);
		boolean success = false;
		if (resultSet != null && resultSet.size() > 0) {
			success = Database.update(context, table, initialValues, selection, args);
		} else {
			success = Database.insert(context, table, null, initialValues);
		}
		
		return success;
	}
	
	public ArrayList<HashMap<String, Object>> find(Context context, String[] columns, String selection, String[] args) {
		ArrayList<HashMap<String, Object>> resultSet = Database.select(context, table, columns, selection, args);
		
		// Turns an empty result into null, so callers need only a null check; a database error
		// also returns null.
		return (resultSet == null || resultSet.size() == 0) ? null : resultSet;
	}
	
	public boolean delete(Context context, String selection, String[] selectionArgs) {
		return Database.delete(context, table, selection, selectionArgs);
	};
}
