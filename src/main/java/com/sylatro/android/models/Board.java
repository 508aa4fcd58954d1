/*
 * Holds one board record parsed from JSON, plus the theme settings that style its category, list
 * and detail screens. The constructor runs applyData to copy the board fields. applyThemes must
 * come after that, because it branches on category_view, list_view and has_category, which
 * applyData sets. applyThemes reads the category_view, list_view and detail_view theme blocks,
 * adds a leading "#" to color strings that lack one, and fills the slider, coverflow and grid
 * fields only for matching view names. exportDataMap and exportThemesMap flatten this state into
 * maps, and getThemes lists the image URLs the theme set.
 */
package com.sylatro.android.models;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.Model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sets the inherited table to "jsons". The field groups below correspond one to one with the keys
 * written by the two export maps.
 */
public class Board extends Model {
	
	/**
	 * Possible values of the type field. Within this class, type is only stored and exported and
	 * is never compared with these constants.
	 */
	public static final String TYPE_WEIBO = "sina_weibo";
	public static final String TYPE_AD = "sylatro_system_ad";
	public static final String TYPE_ARTICLE = "article";
	public static final String TYPE_ABOUT = "about";
	public static final String TYPE_ABOUT_BOARD = "about_board";
	public static final String TYPE_FAVS = "favs";
	public static final String TYPE_NAVIGATION = "navigation";
	public static final String TYPE_WEBVIEW_BOARD = "webview_board";
	public static final String TYPE_MORE = "more";
	public static final String TYPE_SPLASH = "splash";
	public static final String TYPE_NEWS = "news";
	public static final String TYPE_WEBVIEW = "webview";
	public static final String TYPE_SETTING = "settings";
	public static final String TYPE_VIDEOS = "videos";
	public static final String TYPE_AUDIOS = "audios";
	public static final String TYPE_PHOTOS = "photos";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_AUDIO = "audio";
	public static final String TYPE_PHOTO = "photo";
	
	/**
	 * Core board fields. applyData fills each one from the JSON key of the same name, and
	 * exportDataMap writes each back under that key.
	 */
	private int id_v1 = 0;
	private int node_counts = 0;
	private int update_counts = 0;
	private String id = null;
	private String uri = null;
	private String type = null;
	private String title = null;
	private String uri_v1 = null;
	/**
	 * Holds only the string found under "mobile" in the nested picture object, not the object
	 * itself.
	 */
	private String picture = null;
	private String sylatro_num = null;
	private String list_view = null;
	private String updated_at = null;
	private String detail_view = null;
	private String content_type = null;
	private String category_view = null;
	private boolean visible = false;
	private boolean has_picture = false;
	private boolean has_category = false;
	
	/**
	 * Category screen theme defaults, used until applyThemes overrides them. The *_color,
	 * *_title_text and *_description_text fields hold hex color strings. Fields such as
	 * category_header_text and category_view_background hold words like "color" or "image"
	 * instead.
	 */
	private String category_backward_icon = null;
	private String category_header_text = "color";
	private String category_header_text_color = "#353535";
	private String category_header_background = "image";
	private String category_header_background_image = null;
	private String category_header_background_color = "#00000000";
	private String category_view_background = "image";
	private String category_view_background_image = null;
	private String category_view_background_color = "#00000000";
	private String category_item_background = null;
	private String category_item_background_image = null;
	private String category_item_title_text = "#353535";
	private String category_item_description_text = "#bbbbbb";
	
	/**
	 * List screen theme defaults, with the same layout as the category group above.
	 */
	private String list_backward_icon = null;
	private String list_header_text = "color";
	private String list_header_text_color = "#353535";
	private String list_header_background = "image";
	private String list_header_background_image = null;
	private String list_header_background_color = "#00000000";
	private String list_view_background = "image";
	private String list_view_background_image = null;
	private String list_view_background_color = "#00000000";
	private String list_item_background = null;
	private String list_item_background_image = null;
	private String list_item_title_text = "#353535";
	private String list_item_description_text = "#bbbbbb";
	
	/**
	 * Detail header defaults. detail_header_text_image is collected by getThemes together with the
	 * header background image.
	 */
	private String detail_header_text = "color";
	private String detail_header_text_color = "#353535";
	private String detail_header_text_image = null;
	private String detail_header_background = "default";
	private String detail_header_background_image = null;
	
	/**
	 * Description overlay colors. They are read from the category block for "slider" and "ceiling"
	 * category views and from the list block otherwise.
	 */
	private String description_text = "#ffffff";
	private String description_background = "#000000";
	/**
	 * Kept as 100 minus the theme's transparency value, so 75 here is already in stored form.
	 */
	private int description_background_transparency = 75;
	
	/**
	 * These keep their declared values unless category_view is "slider" or list_view is
	 * "simple_slider".
	 */
	private String slider_background = null;
	private String slider_background_image = null;
	private String slider_header_background = null;
	private String slider_header_background_image = null;
	private String slider_header_text = "#000000";
	private String slider_description_text = "#000000";
	
	/**
	 * Coverflow and grid fields are filled only when category_view is "coverflow".
	 */
	private String coverflow_background = null;
	private String coverflow_background_image = null;
	
	private String grid_background = null;
	private String grid_background_image = null;
	private String grid_header_text = "#353535";
	private String grid_header_background = null;
	private String grid_header_background_image = null;
	
	/**
	 * Copies fields only when the JSON is non-null. A null argument leaves every field at its
	 * declared default.
	 */
	public Board(JSONObject board) {
		super(board);
		table = "jsons";
		if (board != null) applyData(board);
	}
	
	/**
	 * Each read passes the field's current value as the fallback argument. Ints, strings and
	 * booleans each go through their own Util getter.
	 */
	public void applyData(JSONObject board) {
		id = Util.jsonGetString(board, "id", id);
		id_v1 = Util.jsonGetInt(board, "id_v1", id_v1);
		node_counts = Util.jsonGetInt(board, "node_counts", node_counts);
		update_counts = Util.jsonGetInt(board, "update_counts", update_counts);
		
		uri = Util.jsonGetString(board, "uri", uri);
		type = Util.jsonGetString(board, "type", type);
		title = Util.jsonGetString(board, "title", title);
		uri_v1 = Util.jsonGetString(board, "uri_v1", uri_v1);
		sylatro_num = Util.jsonGetString(board, "sylatro_num", sylatro_num);
		list_view = Util.jsonGetString(board, "list_view", list_view);
		updated_at = Util.jsonGetString(board, "updated_at", updated_at);
		detail_view = Util.jsonGetString(board, "detail_view", detail_view);
		content_type = Util.jsonGetString(board, "content_type", content_type);
		category_view = Util.jsonGetString(board, "category_view", category_view);
		
		visible = Util.jsonGetBoolean(board, "visible", visible);
		has_picture = Util.jsonGetBoolean(board, "has_picture", has_picture);
		has_category = Util.jsonGetBoolean(board, "has_category", has_category);
		
		// The local variable shadows the field, hence this.picture. Only the nested "mobile" entry
		// is kept, whereas Category reads "mobile@2x".
		JSONObject picture = Util.jsonGetObject(board, "picture");
		this.picture = Util.jsonGetString(picture, "mobile", this.picture);
	}
	
	/**
	 * Reads the themes object in this order: category, list, detail, description, slider,
	 * coverflow. Image fields come from the "mobile@2x" entry of a nested object, and all other
	 * fields come from plain keys of the block.
	 */
	public void applyThemes(JSONObject themes) {
		// Runs before the category block is read. For coverflow, white therefore replaces the
		// default cell text colors, but a theme value for cell_title_text or cell_description_text
		// still overrides it.
		if ("coverflow".equals(category_view)) {
			category_item_title_text = "#ffffff";
			category_item_description_text = "#ffffff";
		}
		
		JSONObject category = Util.jsonGetObject(themes, "category_view");
		category_backward_icon = Util.jsonGetString(Util.jsonGetObject(category, "backward_button"), "mobile@2x", category_backward_icon);
		category_header_text = Util.jsonGetString(category, "header_text", category_header_text);
		category_header_text_color = Util.jsonGetString(category, "header_text_color", category_header_text_color);
		category_header_background = Util.jsonGetString(category, "header_background", category_header_background);
		category_header_background_color = Util.jsonGetString(category, "header_background_color", category_header_background_color);
		category_header_background_image = Util.jsonGetString(Util.jsonGetObject(category, "header_background_image"), "mobile@2x", category_header_background_image);
		category_view_background = Util.jsonGetString(category, "view_background", category_view_background);
		category_view_background_color = Util.jsonGetString(category, "view_background_color", category_view_background_color);
		category_view_background_image = Util.jsonGetString(Util.jsonGetObject(category, "view_background_image"), "mobile@2x", category_view_background_image);
		
		category_item_title_text = Util.jsonGetString(category, "cell_title_text", category_item_title_text);
		category_item_description_text = Util.jsonGetString(category, "cell_description_text", category_item_description_text);
		
		// Cell background keys are prefixed with the category view name unless it is "standard".
		// For example, "coverflow" gives "coverflow_cell_background", while "standard" gives plain
		// "cell_background".
		String prefix = "standard".equals(category_view) ? "" : category_view + "_";
		category_item_background = Util.jsonGetString(category, prefix + "cell_background", category_item_background);
		category_item_background_image = Util.jsonGetString(Util.jsonGetObject(category, prefix + "cell_background_image"), "mobile@2x", category_item_background_image);
		
		// Theme colors may arrive without a hash, so "353535" becomes "#353535". Because indexOf
		// searches the whole string, a hash anywhere in the value leaves it unchanged.
		if (category_header_text_color.indexOf("#") == -1)
			category_header_text_color = "#" + category_header_text_color;
		if (category_header_background_color.indexOf("#") == -1)
			category_header_background_color = "#" + category_header_background_color;
		if (category_view_background_color.indexOf("#") == -1)
			category_view_background_color = "#" + category_view_background_color;
		if (category_item_title_text.indexOf("#") == -1)
			category_item_title_text = "#" + category_item_title_text;
		if (category_item_description_text.indexOf("#") == -1)
			category_item_description_text = "#" + category_item_description_text;
		
		JSONObject list = Util.jsonGetObject(themes, "list_view");
		list_backward_icon = Util.jsonGetString(Util.jsonGetObject(list, "backward_button"), "mobile@2x", list_backward_icon);
		list_header_text = Util.jsonGetString(list, "header_text", list_header_text);
		list_header_text_color = Util.jsonGetString(list, "header_text_color", list_header_text_color);
		list_header_background = Util.jsonGetString(list, "header_background", list_header_background);
		list_header_background_color = Util.jsonGetString(list, "header_background_color", list_header_background_color);
		list_header_background_image = Util.jsonGetString(Util.jsonGetObject(list, "header_background_image"), "mobile@2x", list_header_background_image);
		list_view_background = Util.jsonGetString(list, "view_background", list_view_background);
		list_view_background_color = Util.jsonGetString(list, "view_background_color", list_view_background_color);
		list_view_background_image = Util.jsonGetString(Util.jsonGetObject(list, "view_background_image"), "mobile@2x", list_view_background_image);
		
		// For boards with categories, the list block is read through cell_-prefixed keys:
		// "cell_title_text" instead of "title_text".
		String titleKey = "title_text";
		String descriptionKey = "description_text";
		if (has_category) {
			titleKey = "cell_" + titleKey;
			descriptionKey = "cell_" + descriptionKey;
		}
		list_item_title_text = Util.jsonGetString(list, titleKey, list_item_title_text);
		list_item_description_text = Util.jsonGetString(list, descriptionKey, list_item_description_text);
		
		// For a list_view without "standard", the prefix is the part after the first underscore:
		// "simple_slider" gives "slider_". A name with no underscore is kept whole, because
		// indexOf returns -1 and substring then starts at 0, so "grid" gives "grid_". A null
		// list_view, or one containing "standard", uses no prefix.
		prefix = "";
		if (list_view != null && list_view.indexOf("standard") == -1)
			prefix = list_view.substring(list_view.indexOf("_") + 1) + "_";
		list_item_background = Util.jsonGetString(list, prefix + "cell_background", list_item_background);
		list_item_background_image = Util.jsonGetString(Util.jsonGetObject(list, prefix + "cell_background_image"), "mobile@2x", list_item_background_image);
		
		if (list_header_text_color.indexOf("#") == -1)
			list_header_text_color = "#" + list_header_text_color;
		if (list_header_background_color.indexOf("#") == -1)
			list_header_background_color = "#" + list_header_background_color;
		if (list_view_background_color.indexOf("#") == -1)
			list_view_background_color = "#" + list_view_background_color;
		if (list_item_title_text.indexOf("#") == -1)
			list_item_title_text = "#" + list_item_title_text;
		if (list_item_description_text.indexOf("#") == -1)
			list_item_description_text = "#" + list_item_description_text;
		
		// In the detail block, only header_text_color gets the hash fix. detail_header_text and
		// detail_header_background keep their raw values.
		JSONObject detail = Util.jsonGetObject(themes, "detail_view");
		detail_header_text = Util.jsonGetString(detail, "header_text", detail_header_text);
		detail_header_text_color = Util.jsonGetString(detail, "header_text_color", detail_header_text_color);
		detail_header_text_image = Util.jsonGetString(Util.jsonGetObject(detail, "header_text_image"), "mobile@2x", detail_header_text_image);
		detail_header_background = Util.jsonGetString(detail, "header_background", detail_header_background);
		detail_header_background_image = Util.jsonGetString(Util.jsonGetObject(detail, "header_background_image"), "mobile@2x", detail_header_background_image);
		
		if (detail_header_text_color.indexOf("#") == -1)
			detail_header_text_color = "#" + detail_header_text_color;
		
		// "slider" and "ceiling" category views take the description colors from the category
		// block. Every other view uses the list block.
		JSONObject general = "slider".equals(category_view) || "ceiling".equals(category_view) ? category : list;
		description_text = Util.jsonGetString(general, "description_text", description_text);
		description_background = Util.jsonGetString(general, "description_background", description_background);
		// The stored value is the inverse of the theme's transparency, so a theme value of 30
		// yields 70. With no key, the current field is kept, so the default 75 stays 75 across
		// repeated calls.
		description_background_transparency = 100 - Util.jsonGetInt(general, "description_background_transparency", 100 - description_background_transparency);
		
		if (description_text.indexOf("#") == -1)
			description_text = "#" + description_text;
		if (description_background.indexOf("#") == -1)
			description_background = "#" + description_background;
		
		// The source block is chosen by has_category, not by which condition matched. So a board
		// with categories and a "simple_slider" list view reads the category block. Slider
		// background colors get no hash fix, only the two text colors do.
		if ("slider".equals(category_view) || "simple_slider".equals(list_view)) {
			JSONObject slider = has_category ? category : list;
			slider_background = Util.jsonGetString(slider, "slider_background", slider_background);
			slider_header_text = Util.jsonGetString(slider, "slider_header_text", slider_header_text);
			slider_description_text = Util.jsonGetString(slider, "slider_description_text", slider_description_text);
			slider_header_background = Util.jsonGetString(slider, "slider_header_background", slider_header_background);
			slider_background_image = Util.jsonGetString(Util.jsonGetObject(slider, "slider_background_image"), "mobile@2x", slider_background_image);
			slider_header_background_image = Util.jsonGetString(Util.jsonGetObject(slider, "slider_header_background_image"), "mobile@2x", slider_header_background_image);
			
			if (slider_header_text.indexOf("#") == -1)
				slider_header_text = "#" + slider_header_text;
			if (slider_description_text.indexOf("#") == -1)
				slider_description_text = "#" + slider_description_text;
		}
		
		// Coverflow fields come from the category block and grid fields from the list block. Of
		// the grid fields, only grid_header_text gets the hash fix.
		if ("coverflow".equals(category_view)) {
			coverflow_background = Util.jsonGetString(category, "coverflow_background", coverflow_background);
			coverflow_background_image = Util.jsonGetString(Util.jsonGetObject(category, "coverflow_background_image"), "mobile@2x", coverflow_background_image);
			
			grid_background = Util.jsonGetString(list, "grid_background", grid_background);
			grid_background_image = Util.jsonGetString(Util.jsonGetObject(list, "grid_background_image"), "mobile@2x", grid_background_image);
			grid_header_text = Util.jsonGetString(list, "grid_header_text", grid_header_text);
			grid_header_background = Util.jsonGetString(list, "grid_header_background", grid_header_background);
			grid_header_background_image = Util.jsonGetString(Util.jsonGetObject(list, "grid_header_background_image"), "mobile@2x", grid_header_background_image);
			
			if (grid_header_text.indexOf("#") == -1)
				grid_header_text = "#" +grid_header_text;
		}
	}
	
	/**
	 * Keys match those read in applyData, except picture, which holds the flattened mobile string.
	 * Ints and booleans are boxed into the Object values.
	 */
	public HashMap<String, Object> exportDataMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("uri", uri);
		map.put("type", type);
		map.put("title", title);
		map.put("id_v1", id_v1);
		map.put("uri_v1", uri_v1);
		map.put("picture", picture);
		map.put("visible", visible);
		map.put("sylatro_num", sylatro_num);
		map.put("list_view", list_view);
		map.put("updated_at", updated_at);
		map.put("node_counts", node_counts);
		map.put("detail_view", detail_view);
		map.put("has_picture", has_picture);
		map.put("content_type", content_type);
		map.put("has_category", has_category);
		map.put("update_counts", update_counts);
		map.put("category_view", category_view);
		return map;
	}
	
	/**
	 * Every value is a String, so the transparency int is converted with String.valueOf. Keys are
	 * the field names, not the theme JSON keys; for example, cell_title_text is exported as
	 * category_item_title_text. Fields never set are put in with null values.
	 */
	public HashMap<String, String> exportThemesMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("category_backward_icon", category_backward_icon);
		map.put("category_header_text", category_header_text);
		map.put("category_header_text_color", category_header_text_color);
		map.put("category_header_background", category_header_background);
		map.put("category_header_background_image", category_header_background_image);
		map.put("category_header_background_color", category_header_background_color);
		map.put("category_view_background", category_view_background);
		map.put("category_view_background_image", category_view_background_image);
		map.put("category_view_background_color", category_view_background_color);
		map.put("category_item_title_text", category_item_title_text);
		map.put("category_item_description_text", category_item_description_text);
		map.put("category_item_background", category_item_background);
		map.put("category_item_background_image", category_item_background_image);
		map.put("list_backward_icon", list_backward_icon);
		map.put("list_header_text", list_header_text);
		map.put("list_header_text_color", list_header_text_color);
		map.put("list_header_background", list_header_background);
		map.put("list_header_background_image", list_header_background_image);
		map.put("list_header_background_color", list_header_background_color);
		map.put("list_view_background", list_view_background);
		map.put("list_view_background_image", list_view_background_image);
		map.put("list_view_background_color", list_view_background_color);
		map.put("list_item_title_text", list_item_title_text);
		map.put("list_item_description_text", list_item_description_text);
		map.put("list_item_background", list_item_background);
		map.put("list_item_background_image", list_item_background_image);
		map.put("detail_header_text", detail_header_text);
		map.put("detail_header_text_color", detail_header_text_color);
		map.put("detail_header_text_image", detail_header_text_image);
		map.put("detail_header_background", detail_header_background);
		map.put("detail_header_background_image", detail_header_background_image);
		map.put("description_text", description_text);
		map.put("description_background", description_background);
		map.put("description_background_transparency", String.valueOf(description_background_transparency));
		map.put("slider_background", slider_background);
		map.put("slider_background_image", slider_background_image);
		map.put("slider_header_background", slider_header_background);
		map.put("slider_header_background_image", slider_header_background_image);
		map.put("slider_header_text", slider_header_text);
		map.put("slider_description_text", slider_description_text);
		map.put("coverflow_background", coverflow_background);
		map.put("coverflow_background_image", coverflow_background_image);
		map.put("grid_background", grid_background);
		map.put("grid_background_image", grid_background_image);
		map.put("grid_header_text", grid_header_text);
		map.put("grid_header_background", grid_header_background);
		map.put("grid_header_background_image", grid_header_background_image);
		return map;
	}
	
	/**
	 * Collects the image fields that are not null, in a fixed order: category, list, detail,
	 * slider, coverflow, grid. The two backward icons are not included. Repeated URLs are kept,
	 * and the list is empty when no image was set.
	 */
	public ArrayList<String> getThemes() {
		ArrayList<String> remotes = new ArrayList<String>();
		if (category_header_background_image != null) remotes.add(category_header_background_image);
		if (category_view_background_image != null) remotes.add(category_view_background_image);
		if (category_item_background_image != null) remotes.add(category_item_background_image);
		if (list_header_background_image != null) remotes.add(list_header_background_image);
		if (list_view_background_image != null) remotes.add(list_view_background_image);
		if (list_item_background_image != null) remotes.add(list_item_background_image);
		if (detail_header_background_image != null) remotes.add(detail_header_background_image);
		if (detail_header_text_image != null) remotes.add(detail_header_text_image);
		if (slider_background_image != null) remotes.add(slider_background_image);
		if (slider_header_background_image != null) remotes.add(slider_header_background_image);
		if (coverflow_background_image != null) remotes.add(coverflow_background_image);
		if (grid_background_image != null) remotes.add(grid_background_image);
		if (grid_header_background_image != null) remotes.add(grid_header_background_image);
		return remotes;
	}
	
	public String getId() {
		return id;
	}
	
	public String getUri() {
		return uri;
	}
	
	public String getTitle() {
		return title;
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public String getPicture() {
		return picture;
	}
	
	public String getContentType() {
		return content_type;
	}
	
}
