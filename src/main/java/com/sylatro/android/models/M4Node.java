/*
 * Represents one content item of a category, such as an article, photo set, audio or video,
 * together with its indices in the view, category and node lists. It is filled by setData, either
 * from JSON supplied by M4Category or by loadAPI, which fetches the item's uri and passes the
 * response to setData.
 */
package com.sylatro.android.models;

import android.content.Context;

import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

public class M4Node extends Model {
	
	/**
	 * Compared against type in setData; only photo and audio change url.
	 */
	public static final String			TYPE_NEWS = "article";
	public static final String			TYPE_PHOTO = "photo";
	public static final String			TYPE_AUDIO = "audios";
	public static final String			TYPE_VIDEO = "videos";
	
	private Context						context = null;
	
	public String						type = "";
	public String						description = "";
	public JSONArray					content = null;
	
	public int							id = 0;
	public int							comments = 0;
	public int							comment_page = 0;
	
	public int							viewIndex = -1;
	public int							cateIndex = -1;
	public int							nodeIndex = -1;
	
	public long							created_at = 0;
	public long							updated_at = 0;
	public long							publish_at = 0;
	
	public boolean						pined = false;
	
	public String						url = ""; //图集的图片或音频文件地址
	
	/**
	 * Fetches the node before returning; on failure the fields keep their defaults.
	 */
	public M4Node(Context the_context, String the_uri, int the_view_index, int the_cate_index, int the_node_index) {
		uri = the_uri;
		viewIndex = the_view_index;
		cateIndex = the_cate_index;
		nodeIndex = the_node_index;
		context = the_context;
		loadAPI();
	}
	
	public M4Node(Context the_context, JSONObject json_node, int the_view_index, int the_cate_index, int the_node_index) {
		uri = jsonGetString(json_node, "uri", uri);
		viewIndex = the_view_index;
		cateIndex = the_cate_index;
		nodeIndex = the_node_index;
		context = the_context;
		setData(json_node);
	}
	
    public void setData(JSONObject json_data) {
		JSONObject img_data = jsonGetObject(json_data, "icon");
		// Unlike M4Category, the icon is read only as an object keyed by image type; each field
		// falls back to its current value.
		icon = jsonGetString(img_data, IMAGE_TYPE, icon);
		
		type = jsonGetString(json_data, "type", type);
		title = jsonGetString(json_data, "title", title);
		description = jsonGetString(json_data, "description", description);
		id = jsonGetInt(json_data, "id", id);
		comments = jsonGetInt(json_data, "comments", comments);
		// Seconds from the server become milliseconds; the 1000L factor keeps the product in long
		// arithmetic.
		created_at = jsonGetInt(json_data, "created_at", (int)created_at) * 1000L;
		updated_at = jsonGetInt(json_data, "updated_at", (int)updated_at) * 1000L;
		publish_at = jsonGetInt(json_data, "publish_at", (int)publish_at) * 1000L;
		pined = jsonGetBoolean(json_data, "pined", pined);
		
		//内容数组
		content = jsonGetArray(json_data, "items");
		
		//如果是图集类型
		if (TYPE_PHOTO.equals(type)) {
			// For photo sets url comes from the image object, for audio it is the mp3 field, and
			// other types keep the previous url.
			JSONObject json_image = jsonGetObject(json_data, "image");
			url = jsonGetString(json_image, IMAGE_TYPE, url);
		}
		//如果是音频类型
		if (TYPE_AUDIO.equals(type)) {
			url = jsonGetString(json_data, "mp3", url);
		}
    }
    
    public boolean loadAPI() {
		boolean ok = true;
		String api_uri = formatURI(context, context.getString(R.string.api_app_node), 
			M4App.sylatro_num, uri);
		JSONObject json = APILoader.get(context, api_uri, HttpTypes.HTTP_GET, 200);
		// A null response leaves the node unchanged and returns false.
		if (json != null) {
			setData(json);
		} else { ok = false; }
		return ok;
    }

}
