package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the content server stand-in knows: the content of the data file (nests, boards, categories,
 * nodes, users, comments) and what the app has written since (users, tokens, follows, favourites,
 * comments, check-ins), kept in memory. Every answer is computed from here.
 */
public class Store {
	public final String host;
	public final Map<String, JSONObject> nests = new LinkedHashMap<>();
	public final Map<Integer, JSONObject> boards = new LinkedHashMap<>();
	public final Map<Integer, JSONObject> categories = new LinkedHashMap<>();
	public final Map<Integer, JSONObject> nodes = new LinkedHashMap<>();
	public final Map<String, JSONObject> users = new LinkedHashMap<>();
	public final Map<String, String> tokens = new HashMap<>();
	public final List<JSONObject> comments = new ArrayList<>();
	public final Set<String> follows = new LinkedHashSet<>();
	public final Map<String, LinkedHashSet<Integer>> favs = new HashMap<>();
	public final List<String> checkins = new ArrayList<>();
	public final JSONObject data;

	public Store(File dataDir) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "content.json").toPath()), StandardCharsets.UTF_8));
		host = data.getString("host");
		for (JSONObject nest : list(data, "nests")) nests.put(nest.getString("sylatro_num"), nest);
		for (JSONObject board : list(data, "boards")) boards.put(board.getInt("id"), board);
		for (JSONObject category : list(data, "categories")) categories.put(category.getInt("id"), category);
		for (JSONObject node : list(data, "nodes")) nodes.put(node.getInt("id"), node);
		for (JSONObject user : list(data, "users")) {
			users.put(user.getString("id"), user);
			if (user.has("access_token")) tokens.put(user.getString("access_token"), user.getString("id"));
		}
		comments.addAll(list(data, "comments"));
	}

	public static List<JSONObject> list(JSONObject from, String key) {
		List<JSONObject> items = new ArrayList<>();
		JSONArray array = from.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) items.add(array.optJSONObject(i));
		return items;
	}

	/** The user a token belongs to, or null. */
	public synchronized JSONObject user(String token) {
		String id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	public String image(String key) {
		return host + "/img/" + key;
	}

	public JSONObject imageSet(String size, String key) {
		return Exchange.object(size, image(key));
	}

	public JSONObject nestOfBoard(JSONObject board) {
		return nests.get(board.optString("nest"));
	}

	/** A board's type as routes name it: the content type up to its first "_". */
	public static String routeType(JSONObject board) {
		return board.optString("content_type").split("_")[0];
	}

	public String boardUri(JSONObject board) {
		return "sylatro://1." + board.optString("nest") + "/" + board.optInt("id") + "." + routeType(board);
	}

	public List<JSONObject> boardsOf(String num) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject board : boards.values()) if (num.equals(board.optString("nest"))) list.add(board);
		return list;
	}

	public List<JSONObject> categoriesOf(int boardId) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject category : categories.values()) if (category.optInt("board") == boardId) list.add(category);
		return list;
	}

	/** Nodes of a board or of a category, newest first (the data file's order). */
	public List<JSONObject> nodesOf(int boardOrCategoryId) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject node : nodes.values()) {
			if (node.optInt("board") == boardOrCategoryId || node.optInt("category", -1) == boardOrCategoryId) list.add(node);
		}
		return list;
	}

	public synchronized int topLevelComments(int nodeId) {
		int count = 0;
		for (JSONObject comment : comments) {
			if (comment.optInt("node") == nodeId && comment.optInt("reply_to", 0) == 0) count++;
		}
		return count;
	}

	public synchronized boolean follows(String userId, JSONObject nest) {
		return userId != null && follows.contains(userId + ":" + nest.optString("id"));
	}

	public synchronized int followers(JSONObject nest) {
		int count = 0;
		for (String follow : follows) if (follow.endsWith(":" + nest.optString("id"))) count++;
		return count;
	}

	/** A nest as GET /v2/objects/sylatro/{num} gives it, for the user of the token (or nobody). */
	public JSONObject nestJson(JSONObject nest, JSONObject user) throws Exception {
		JSONObject json = new JSONObject(nest.toString());
		json.remove("members");
		json.remove("description");
		String userId = user == null ? null : user.getString("id");
		boolean member = userId != null && nest.optJSONArray("members") != null && nest.getJSONArray("members").toString().contains("\"" + userId + "\"");
		boolean open = "public".equals(nest.optString("nest_type"));
		List<JSONObject> boards = boardsOf(nest.getString("sylatro_num"));
		json.put("picture", Exchange.object("mobile", image("nest-" + nest.getString("sylatro_num"))));
		json.put("has_picture", true);
		json.put("boards", boards.size());
		json.put("follows", followers(nest));
		json.put("is_following", follows(userId, nest));
		json.put("nest_can_read", open || member);
		json.put("nest_can_write", userId != null && (open || member));
		json.put("nest_members_count", nest.optJSONArray("members") == null ? 0 : nest.getJSONArray("members").length());
		int count = 0;
		for (JSONObject board : boards) count += nodesOf(board.getInt("id")).size();
		json.put("nodes_count", count);
		return json;
	}

	/** A board as the themes and the home feed give it. */
	public JSONObject boardJson(JSONObject board) throws Exception {
		JSONObject json = new JSONObject(board.toString());
		int id = board.getInt("id");
		json.remove("nest");
		json.put("id", String.valueOf(id));
		json.put("id_v1", id);
		json.put("uri", boardUri(board));
		json.put("uri_v1", String.valueOf(id));
		json.put("type", board.optString("content_type"));
		json.put("sylatro_num", board.optString("nest"));
		json.put("visible", board.optBoolean("visible", true));
		json.put("has_picture", true);
		json.put("has_category", board.optBoolean("has_category", false));
		json.put("picture", Exchange.object("mobile", image("board-" + id)));
		List<JSONObject> nodes = nodesOf(id);
		json.put("node_counts", nodes.size());
		json.put("update_counts", nodes.size());
		json.put("updated_at", nodes.isEmpty() ? nestOfBoard(board).optString("created_at") : nodes.get(0).optString("published_at"));
		return json;
	}

	/** A category as the board's categories and the batch give it. */
	public JSONObject categoryJson(JSONObject category) throws Exception {
		JSONObject board = boards.get(category.getInt("board"));
		int id = category.getInt("id");
		JSONObject json = new JSONObject(category.toString());
		json.remove("board");
		json.put("id", String.valueOf(id));
		json.put("id_v1", id);
		json.put("uri", boardUri(board) + "/cates/" + id);
		json.put("uri_v1", board.getInt("id") + "@" + id);
		json.put("type", "category");
		json.put("content_type", board.optString("content_type"));
		json.put("sylatro_num", board.optString("nest"));
		json.put("has_picture", true);
		json.put("has_category", false);
		json.put("picture", imageSet("mobile@2x", "category-" + id));
		List<JSONObject> nodes = nodesOf(id);
		json.put("node_counts", nodes.size());
		json.put("update_counts", nodes.size());
		json.put("created_at", nodes.isEmpty() ? "" : nodes.get(nodes.size() - 1).optString("published_at"));
		json.put("updated_at", nodes.isEmpty() ? "" : nodes.get(0).optString("published_at"));
		return json;
	}

	/**
	 * A node as the lists, the batch, GET /v2/objects/node/{id} and the home feed give it, with the
	 * keys of its board's type.
	 */
	public JSONObject nodeJson(JSONObject node) throws Exception {
		JSONObject board = boards.get(node.getInt("board"));
		String type = routeType(board);
		int id = node.getInt("id");
		JSONObject json = new JSONObject(node.toString());
		json.remove("board");
		json.remove("stream");
		json.put("id", String.valueOf(id));
		json.put("id_v1", id);
		json.put("type", type);
		json.put("uri", boardUri(board) + "/nodes/" + id);
		json.put("uri_v1", String.valueOf(id));
		json.put("board_id", String.valueOf(board.getInt("id")));
		json.put("created_at", node.optString("published_at"));
		json.put("updated_at", node.optString("published_at"));
		json.put("has_pined", false);
		json.put("comments", topLevelComments(id));
		JSONObject category = categories.get(node.optInt("category", -1));
		if (category != null) {
			json.put("category", Exchange.object("id", String.valueOf(category.getInt("id")), "name", category.getString("title"),
					"title", category.getString("title"), "type", "category"));
		}
		if (type.equals("article")) {
			json.put("picture", imageSet("mobile@2x", "node-" + id));
		} else if (type.equals("photo")) {
			json.put("content_url", imageSet("mobile@2x", "photo-" + id));
			json.put("thumbnail", imageSet("mobile@2x", "thumb-" + id));
		} else if (type.equals("video")) {
			json.put("has_thumbnail", true);
			json.put("thumbnail", imageSet("mobile@2x", "thumb-" + id));
			if (node.optBoolean("stream")) json.put("content_url", Exchange.object("mobile", host + "/media/video/" + id + ".mp4"));
		} else if (type.equals("audio")) {
			json.put("has_artwork", true);
			json.put("artwork", imageSet("mobile@2x", "artwork-" + id));
			json.put("content_url", Exchange.object("mobile", host + "/media/audio/" + id + ".mp3"));
		}
		return json;
	}
}
