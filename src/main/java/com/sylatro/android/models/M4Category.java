/*
 * Holds one category of a view: its icon, type, title, description, a list of pinned nodes and a
 * list of regular nodes. It is built either from a server request or from JSON already in hand.
 * setData rebuilds both lists from a response. loadWithLast prepends new items from page 1, and
 * loadWithPage appends the next page, each skipping items whose uri is already in nodes. After
 * either incremental load the category stores itself back into M4App.views at viewIndex/cateIndex,
 * so those indices must point at an existing slot.
 */
package com.sylatro.android.models;

import android.content.Context;

import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

public class M4Category extends Model {

	private Context					context = null;
	
	public String						type = "";
	public String						description = "";
	
	public ArrayList<M4Node>			pines = new ArrayList<M4Node>();
	public ArrayList<M4Node>			nodes = new ArrayList<M4Node>();
	
	/**
	 * Position of the owning view in M4App.views and of this category in that view's cates; both
	 * are passed down to every node and used by the load methods to store this object back.
	 */
	public int							viewIndex = -1;
	public int							cateIndex = -1;
	
	//Constructor1: Load by uri
	public M4Category(Context the_context, String the_uri, int the_view_index, int the_cate_index) {
		uri = the_uri;
		context = the_context;
		viewIndex = the_view_index;
		cateIndex = the_cate_index;
		// Fetches immediately, so the constructor returns only after the request; on failure the
		// lists stay empty and dataLoaded stays unset.
		loadAPI();
	}
	
	//Constructor2: Load by json
	public M4Category(Context the_context, JSONObject json_cate, int the_view_index, int the_cate_index) {
		uri = jsonGetString(json_cate, "uri", uri);
		context = the_context;
		viewIndex = the_view_index;
		cateIndex = the_cate_index;
		// The JSON already carries the first page, so it counts as loaded here, but dataLoaded is
		// not set.
		pageCount = 1;
		
		setData(json_cate);
	}
	
	public boolean loadAPI() {
		boolean ok = true;
		// Asks for the pinned items along with the first LIMIT regular items; a null response
		// leaves the current data untouched and returns false.
		String api_uri = formatURI(context, context.getString(R.string.api_app_category), 
			M4App.sylatro_num, uri, "with_pined&limit=" + LIMIT);
		JSONObject json = APILoader.get(context, api_uri, HttpTypes.HTTP_GET, 200);
		if (json != null) {
			setData(json);
			pageCount = 1;
			dataLoaded = true;
		} else { ok = false; }
		
		return ok;
	}
	
	//获取菜单项目最新的内容
	public boolean loadWithLast() {
		boolean changed = false;
		//进行更新 : 获取最新的内容
		String api_uri = formatURI(context, context.getString(R.string.api_app_category), 
			M4App.sylatro_num, uri, "limit=" + LIMIT + "&page=1");
		JSONObject json = APILoader.get(context, api_uri, HttpTypes.HTTP_GET, 200);
		JSONArray nodes_array = jsonGetArray(json, "items");
		if (nodes_array != null) {
			// Walks the page backwards and inserts each new item at the front, so page order is
			// kept: items [A, B] insert B then A at index 0, giving [A, B, old...].
			for (int i = nodes_array.length() - 1; i >= 0; i --) {
				JSONObject json_node = jarrayGetObject(nodes_array, i);
				if (json_node != null && !checkExists(json_node)) {
					// Shifts existing indices up by one to make room for the node inserted at 0.
					for (M4Node node : nodes) { node.nodeIndex ++; }
					nodes.add(0, new M4Node(context, json_node, 
						viewIndex, cateIndex, 0));
					changed = true;
				}
			}
			M4App.views.get(viewIndex).cates.set(cateIndex, this);
		}
		return changed;
	}
	
	//获取菜单项目的从某页开始的内容
	public boolean loadWithPage() {
		//根据每页信息数,获得当前信息的总页数
		boolean changed = false;
		//进行更新 : 获取固定页的内容
		String api_uri = formatURI(context, context.getString(R.string.api_app_category), 
			M4App.sylatro_num, uri, "limit=" + LIMIT + "&page=" + (pageCount + 1));
		JSONObject json = APILoader.get(context, api_uri, HttpTypes.HTTP_GET, 200);
		JSONArray nodes_array = jsonGetArray(json, "items");
		if (nodes_array != null && nodes_array.length() >= 1) {
			for (int i = 0; i < nodes_array.length(); i ++) {
				JSONObject json_node = jarrayGetObject(nodes_array, i);
				if (json_node != null && !checkExists(json_node)) {
					// Appended nodes are numbered after the pins and the current nodes, continuing
					// the shared index sequence.
					nodes.add(new M4Node(context, json_node, viewIndex, cateIndex, nodes.size() + pines.size()));
					changed = true;
				}
			}
			// The page counts as consumed only once nodes reach (pageCount + 1) × LIMIT. A short
			// page leaves pageCount alone, so the same page is asked for again next time and the
			// uri check drops the items already merged.
			if (changed && nodes.size() >= (pageCount + 1) * LIMIT) { pageCount ++; }
			M4App.views.get(viewIndex).cates.set(cateIndex, this);
		}	
		return changed;
	}
	
	//释放菜单项目相关内容
	public void release() {
		nodes.clear();
		pines.clear();
	}
	
	private boolean checkExists(JSONObject json_node) {
		if (json_node == null) { return false; }
		boolean exists = false;
		// Only regular nodes are compared, by uri; pins are not checked, and a JSON item without a
		// uri never matches.
		for (int i = 0; i < nodes.size(); i ++) {
			String node_uri = jsonGetString(json_node, "uri", null);
			if (node_uri != null && nodes.get(i).uri.equals(node_uri)) {
				exists = true;
				break;
			}
		}
		return exists;
	}
	
	protected void setData(JSONObject json_data) {
		// The icon may arrive as an object holding URLs keyed by image type or as a plain string;
		// each field passes its current value as the fallback argument.
		if (jsonGetObject(json_data, "icon").length() > 0) {
			icon = jsonGetString(jsonGetObject(json_data, "icon"), IMAGE_TYPE, icon);
		} else {
			icon = jsonGetString(json_data, "icon", icon);
		}
		type = jsonGetString(json_data, "type", type);
		title = jsonGetString(json_data, "title", title);
		description = jsonGetString(json_data, "description", description);

		//加载置顶条目
		JSONArray pines_array = jsonGetArray(json_data, "pined");
		// Pins are rebuilt from scratch with indices 0, 1, 2 and so on.
		pines.clear();
		if (pines_array != null && pines_array.length() > 0) {
			for (int i = 0; i < pines_array.length(); i ++) {
				pines.add(new M4Node(context, jarrayGetObject(pines_array, i), 
					viewIndex, cateIndex, i));
			}
		}
		//加载数据条目
		JSONArray data_array = jsonGetArray(json_data, "items");
		nodes.clear();
		if (data_array != null && data_array.length() > 0) {
			for (int i = 0; i < data_array.length(); i ++) {
				// Regular nodes are numbered after the pins: with 2 pins the first item gets index
				// 2, so one index sequence covers both lists.
				nodes.add(new M4Node(context, jarrayGetObject(data_array, i), 
					viewIndex, cateIndex, 
					pines != null ? (i + pines.size()) : i));
			}
		}
	}

}
