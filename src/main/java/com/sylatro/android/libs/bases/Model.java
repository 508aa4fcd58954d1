/*
 * Shared base for models, with per-instance fields and static helpers. formatURI builds API
 * addresses from string resources, picking the server prefix by SERVICE. The json/jarray getters
 * read org.json values and return a default instead of throwing. save, find and delete cache JSON
 * text keyed by uri in the "jsons" table through Database. save first calls find to choose between
 * an update and an insert.
 */
package com.sylatro.android.libs.bases;

import android.content.Context;

import com.sylatro.android.libs.data.Json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

/**
 * All the models extend this base model.
 */
public class Model {
	public static final int LIMIT = 24;
	
	/**
	 * SERVICE is compared against these two values in formatURI.
	 */
	public static final int TEST = 0;
	public static final int PRODUCT = 1;
	
	/**
	 * TABLE, WHERE and COLUMNS drive save, find and delete; WHERE takes exactly one bound
	 * argument, the uri.
	 */
	public static final String TABLE = "jsons";
	public static final String WHERE = "uri=?";
	public static final String[] COLUMNS = new String[] { "uri", "json" };
	
	public static String IMAGE_TYPE = "mobile@2x";
	
	/** 0 for dev-server, 1 for product-server */
	public static int SERVICE = PRODUCT;
	
	public String uri = "";
	public String icon = "";
	public String title = "";
	public int pageCount = 0;
	public boolean dataLoaded = false;
	
	public Model() {
	}
	
	/**
	 * Expands target with args, then prepends the prefix and the version. For example, target
	 * "/users/%s" with "7" yields api_prefix + api_version + "/users/7". Any SERVICE other than
	 * TEST keeps api_prefix.
	 */
	public static String formatURI(Context context, String target, String... args) {
		String baseURI = String.format(target, args);
		String version = context.getString(R.string.api_version);
		String path = context.getString(R.string.api_prefix);
		
		switch (SERVICE) {
		case TEST:
			path = context.getString(R.string.api_prefix_test);
			break;
		case PRODUCT:
			path = context.getString(R.string.api_prefix);
			break;
		default:
			break;
		}
		return path + version + baseURI;
	}
	
	/**
	 * Returns defaultValue for a null or empty object, a missing key, or a JSON null; exceptions
	 * from getString are swallowed too.
	 */
	public static String jsonGetString(JSONObject object, String key, String defaultValue) {
		String ret = defaultValue;
		
		try {
			if (object != null && object.length() > 0 && object.has(key) && !object.isNull(key))
				ret = object.getString(key);
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * There is no isNull check here, but a JSON null makes getInt throw, which is caught, so the
	 * default still comes back.
	 */
	public static int jsonGetInt(JSONObject object, String key, int defaultValue) {
		int ret = defaultValue;
		
		try {
			if (object != null && object.length() > 0 && object.has(key))
				ret = object.getInt(key);
		} catch (Exception e) {}
		return ret;
	}
	
	public static boolean jsonGetBoolean(JSONObject object, String key, boolean defaultValue) {
		boolean ret = defaultValue;
		
		try {
			if (object != null && object.length() > 0 && object.has(key))
				ret = object.getBoolean(key);
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * Returns a new empty object rather than null, so callers can chain lookups. That object is
	 * not attached to the parent.
	 */
	public static JSONObject jsonGetObject(JSONObject object, String key) {
		try {
			if (object != null && object.length() > 0 && object.has(key))
				return object.getJSONObject(key);
		} catch (Exception e) {}
		return new JSONObject();
	}
	
	public static JSONArray jsonGetArray(JSONObject object, String key) {
		try {
			if (object != null && object.length() > 0 && object.has(key))
				return object.getJSONArray(key);
		} catch (Exception e) {}
		return new JSONArray();
	}
	
	/**
	 * A negative position passes the check but makes getString throw, so the default is returned.
	 */
	public static String jarrayGetString(JSONArray array, int position, String defaultValue) {
		String ret = defaultValue;
		
		try {
			if (array != null && array.length() > 0 && position < array.length() && !array.isNull(position))
				ret = array.getString(position);
		} catch (Exception e) {}
		return ret;
	}
	
	public static int jarrayGetInt(JSONArray array, int position, int defaultValue) {
		int ret = defaultValue;
		
		try {
			if (array != null && array.length() > 0 && position < array.length())
				ret = array.getInt(position);
		} catch (Exception e) {}
		return ret;
	}
	
	public static boolean jarrayGetBoolean(JSONArray array, int position, boolean defaultValue) {
		boolean ret = defaultValue;
		
		try {
			if (array != null && array.length() > 0 && position < array.length())
				ret = array.getBoolean(position);
		} catch (Exception e) {}
		return ret;
	}
	
	public static JSONObject jarrayGetObject(JSONArray array, int position) {
		try {
			if (array != null && array.length() > 0 && position < array.length())
				return array.getJSONObject(position);
		} catch (Exception e) {}
		return new JSONObject();
	}
	
	public static JSONArray jarrayGetArray(JSONArray array, int position) {
		try {
			if (array != null && array.length() > 0 && position < array.length())
				return array.getJSONArray(position);
		} catch (Exception e) {}
		return new JSONArray();
	}
	
	/**
	 * For example, "12" gives 12, while "abc" or a null value gives defaultValue through the
	 * caught NumberFormatException.
	 */
	public static int findInt(String value, int defaultValue) {
		int ret = defaultValue;
		
		try {
			if (value != null)
				ret = Integer.parseInt(value);
		} catch (Exception e) {}
		return ret;
	}
	
	/**
	 * parseBoolean never throws, so defaultValue is used only for null. Any other text except
	 * "true" in any case, such as "yes", gives false.
	 */
	public static boolean findBoolean(String value, boolean defaultValue) {
		boolean ret = defaultValue;
		
		try {
			if (value != null)
				ret = Boolean.parseBoolean(value);
		} catch (Exception e) {}
		return ret;
	}
	
	/** save uri & json in database.  */
	public static boolean save(Context context, String uri, String json) {
		boolean ret = false;
		Json data = new Json(uri, json);
		
		// A stored row makes find return non-null, so that row is updated. A read failure also
		// returns null and falls through to insert.
		if (find(context, uri) != null) {
			String[] wheres = { uri };
			ret = Database.update(context, TABLE, data.getContentValues(), WHERE, wheres);
		} else
			ret = Database.insert(context, TABLE, null, data.getContentValues());
		return ret;
	}
	
	/** find json in database.  */
	public static JSONObject find(Context context, String uri) {
		Json data = null;
		String[] wheres = { uri };
		
		data = (Json)Database.select(context, TABLE, COLUMNS, WHERE, wheres);
		// Null means either that no row matched or that the select failed.
		return data != null ? data.getJsonObject() : null;
	}
	
	/** delete json from database.  */
	public static boolean delete(Context context, String uri) {
		String[] wheres = { uri };
		
		// True only when at least one row with this uri was removed.
		return Database.delete(context, TABLE, WHERE, wheres);
	}
}
