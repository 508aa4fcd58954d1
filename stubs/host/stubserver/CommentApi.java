package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Comments: GET /v1/{num}/node/{id} (the node with its count), GET
 * /v1/{num}/node/{id}/comments?page=N|with_oldest|limit=4&page=1, GET
 * /v1/{num}/comments/{id}?page=N|limit=4&page=1, POST /v1/{num}/node/{id}/comments and
 * POST /v1/{num}/comments/{root} (body, reply_to). Comments sent are kept in the store: a top-level
 * one has reply_to 0, a reply has reply_to = its thread's root and comment_id = the comment it
 * answers. Lists are newest first, 20 a page.
 */
public class CommentApi implements Api {
	private static final int PAGE = 20;

	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (!"v1".equals(ex.seg(0)) || !store.nests.containsKey(ex.seg(1))) return false;
		if (ex.is("GET", "v1/*/node/*")) {
			JSONObject node = store.nodes.get(id(ex.seg(3)));
			if (node == null) return false;
			ex.send(200, oldNode(store, node));
		} else if (ex.is("GET", "v1/*/node/*/comments")) {
			if (!store.nodes.containsKey(id(ex.seg(3)))) return false;
			List<JSONObject> list = thread(store, id(ex.seg(3)), 0);
			if (ex.query.containsKey("with_oldest")) {
				JSONArray oldest = new JSONArray();
				for (int i = list.size() - 1; i >= 0 && oldest.length() < 3; i--) oldest.put(json(store, list.get(i)));
				ex.send(200, Exchange.object("oldest", oldest));
			} else {
				ex.send(200, page(store, ex, list, "comments"));
			}
		} else if (ex.is("GET", "v1/*/comments/*")) {
			if (find(store, id(ex.seg(3))) == null) return false;
			ex.send(200, page(store, ex, thread(store, 0, id(ex.seg(3))), "replies"));
		} else if (ex.is("POST", "v1/*/node/*/comments") || ex.is("POST", "v1/*/comments/*")) {
			boolean reply = ex.segments.length == 4;
			JSONObject user = store.user(ex.token());
			String body = ex.form.get("body");
			JSONObject node = reply ? null : store.nodes.get(id(ex.seg(3)));
			JSONObject root = reply ? find(store, id(ex.seg(3))) : null;
			if (user == null) {
				ex.send(401, Exchange.object("error", true));
			} else if (body == null || body.isEmpty() || body.length() > 140) {
				ex.send(400, Exchange.object("error", true));
			} else if (node == null && root == null) {
				ex.send(404, Exchange.object("error", true));
			} else {
				int next = 1;
				for (JSONObject comment : store.comments) next = Math.max(next, comment.getInt("id") + 1);
				JSONObject comment = Exchange.object("id", next, "user", user.getString("id"), "body", body,
						"created_at", System.currentTimeMillis() / 1000);
				if (reply) {
					JSONObject to = find(store, id(ex.form.get("reply_to")));
					comment.put("node", root.getInt("node"));
					comment.put("reply_to", root.getInt("id"));
					comment.put("comment_id", to != null && root(to) == root.getInt("id") ? to.getInt("id") : root.getInt("id"));
				} else {
					comment.put("node", node.getInt("id"));
				}
				store.comments.add(comment);
				ex.send(200, json(store, comment));
			}
		} else {
			return false;
		}
		return true;
	}

	/** Top-level comments of a node (root 0) or the replies to a root, newest first. */
	private static List<JSONObject> thread(Store store, int node, int root) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject comment : store.comments) {
			if (root(comment) == root && (root != 0 || comment.optInt("node") == node)) list.add(comment);
		}
		list.sort((a, b) -> a.optLong("created_at") != b.optLong("created_at")
				? Long.compare(b.optLong("created_at"), a.optLong("created_at")) : b.optInt("id") - a.optInt("id"));
		return list;
	}

	private static JSONObject page(Store store, Exchange ex, List<JSONObject> list, String key) throws Exception {
		int page = Math.max(1, id(ex.query.getOrDefault("page", "1")));
		int limit = ex.query.containsKey("limit") ? Math.max(1, id(ex.query.get("limit"))) : PAGE;
		JSONArray items = new JSONArray();
		for (int i = (page - 1) * limit; i < list.size() && i < page * limit; i++) items.put(json(store, list.get(i)));
		return Exchange.object("page", page, key, items);
	}

	/** COMMENT: replies (total and the latest 3) on top-level comments, receiver on replies to a reply. */
	private static JSONObject json(Store store, JSONObject comment) throws Exception {
		int root = root(comment);
		JSONObject json = Exchange.object("id", comment.getInt("id"), "body", comment.optString("body"),
				"created_at", comment.optLong("created_at"), "reply_to", String.valueOf(root),
				"comment_id", String.valueOf(comment.optInt("comment_id", root)), "poster", person(store, comment));
		if (root == 0) {
			List<JSONObject> replies = thread(store, 0, comment.getInt("id"));
			JSONArray items = new JSONArray();
			for (int i = 0; i < replies.size() && i < 3; i++) items.put(json(store, replies.get(i)));
			json.put("replies", Exchange.object("total", replies.size(), "items", items));
		} else {
			JSONObject to = find(store, comment.optInt("comment_id", root));
			if (to != null && to.getInt("id") != root) json.put("receiver", person(store, to));
		}
		return json;
	}

	private static JSONObject person(Store store, JSONObject comment) {
		String id = comment.optString("user");
		JSONObject user = store.users.get(id);
		if (user == null) user = new JSONObject();
		return Exchange.object("avatar", user.optString("avatar", store.image("avatar-" + id)), "service", user.optString("service", "1"),
				"screen_name", user.optString("screen_name"), "is_default_avatar", !user.has("avatar"));
	}

	/** OLDNODE with its count of top-level comments. */
	private static JSONObject oldNode(Store store, JSONObject node) throws Exception {
		String type = Store.routeType(store.boards.get(node.getInt("board")));
		int id = node.getInt("id");
		long time = 0;
		try {
			time = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(node.optString("published_at")).getTime() / 1000;
		} catch (Exception e) {
		}
		JSONObject icon = Exchange.object("mobile@2x", store.image("node-" + id), "mobile", store.image("node-" + id));
		return Exchange.object("uri", String.valueOf(id), "id", id, "type", type.equals("article") ? type : type + "s",
				"title", node.optString("title", node.optString("filename")), "description", node.optString("description", node.optString("headline")),
				"comments", store.topLevelComments(id), "created_at", time, "updated_at", time, "publish_at", time,
				"pined", false, "items", new JSONArray(), "icon", icon);
	}

	private static JSONObject find(Store store, int id) {
		for (JSONObject comment : store.comments) if (comment.optInt("id") == id) return comment;
		return null;
	}

	private static int root(JSONObject comment) {
		return comment.optInt("reply_to", 0);
	}

	private static int id(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
