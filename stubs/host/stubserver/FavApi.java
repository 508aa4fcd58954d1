package stubserver;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Favourites of the caller (the token's user): GET /v1/me/favs/{id} ({"faved":bool}), PUT adds,
 * DELETE removes; GET /v1/me/favs, grouped by node type into article, photos, videos and audios,
 * each {total, items:[OLDNODE]}, the latest favourite first.
 */
public class FavApi implements Api {
	private static final String[] GROUPS = { "article", "photos", "videos", "audios" };
	private static final String[] TYPES = { "article", "photo", "video", "audio" };

	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		boolean one = ex.segments.length == 4;
		if (!"v1".equals(ex.seg(0)) || !"me".equals(ex.seg(1)) || !"favs".equals(ex.seg(2)) || ex.segments.length > 4) return false;
		JSONObject user = store.user(ex.token());
		if (user == null) {
			ex.send(401, Exchange.object("error", true));
			return true;
		}
		LinkedHashSet<Integer> favs = store.favs.computeIfAbsent(user.getString("id"), k -> new LinkedHashSet<>());
		if (!one && ex.method.equals("GET")) {
			ex.send(200, list(store, favs));
			return true;
		}
		Integer id = one ? parse(ex.seg(3)) : null;
		if (id == null || !store.nodes.containsKey(id)) return false;
		if (ex.method.equals("GET")) {
			ex.send(200, Exchange.object("faved", favs.contains(id)));
		} else if (ex.method.equals("PUT")) {
			favs.add(id);
			ex.send(200, new JSONObject());
		} else if (ex.method.equals("DELETE")) {
			favs.remove(id);
			ex.send(200, new JSONObject());
		} else {
			return false;
		}
		return true;
	}

	private static JSONObject list(Store store, LinkedHashSet<Integer> favs) throws Exception {
		List<Integer> latestFirst = new ArrayList<>(favs);
		java.util.Collections.reverse(latestFirst);
		JSONObject answer = new JSONObject();
		for (int g = 0; g < GROUPS.length; g++) {
			JSONArray items = new JSONArray();
			for (int id : latestFirst) {
				JSONObject node = store.nodes.get(id);
				if (TYPES[g].equals(Store.routeType(store.boards.get(node.getInt("board"))))) items.put(oldNode(store, node, TYPES[g]));
			}
			answer.put(GROUPS[g], Exchange.object("total", items.length(), "items", items));
		}
		return answer;
	}

	/** OLDNODE, as the old client reads it (M4Node.setData), with a plain-string icon. */
	private static JSONObject oldNode(Store store, JSONObject node, String type) throws Exception {
		int id = node.getInt("id");
		int time = (int) ZonedDateTime.parse(node.getString("published_at"), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond();
		JSONObject json = Exchange.object("id", id, "uri", String.valueOf(id), "title", node.optString("title"),
				"description", node.optString("description", node.optString("headline")), "comments", store.topLevelComments(id),
				"created_at", time, "updated_at", time, "publish_at", time, "pined", false, "items", new JSONArray());
		if (type.equals("article")) {
			json.put("type", "article");
			json.put("icon", store.image("node-" + id));
			json.getJSONArray("items").put(Exchange.object("body", node.optString("body")));
		} else if (type.equals("photo")) {
			json.put("type", "photo");
			json.put("icon", store.image("thumb-" + id));
			json.put("image", store.imageSet("mobile@2x", "photo-" + id));
		} else if (type.equals("video")) {
			json.put("type", "videos");
			json.put("icon", store.image("thumb-" + id));
		} else {
			json.put("type", "audios");
			json.put("icon", store.image("artwork-" + id));
			json.put("mp3", store.host + "/media/audio/" + id + ".mp3");
		}
		return json;
	}

	private static Integer parse(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
