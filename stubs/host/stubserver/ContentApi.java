package stubserver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Board, category and node content: GET /v2/objects/{board}/nodes|categories, POST /v2/batch (with
 * the category sub-resources it names), GET /v2/objects/node/{id}, GET
 * /v2/objects/[board/]{id}/nodes?fields=body, GET /v2/objects/board/{id}.
 */
public class ContentApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (ex.is("POST", "v2/batch")) {
			JSONArray batch = new JSONArray(ex.form.get("batch"));
			JSONArray answers = new JSONArray();
			for (int i = 0; i < batch.length(); i++) {
				JSONObject call = batch.getJSONObject(i);
				Object body = "GET".equals(call.optString("method")) ? get(store, ("v2" + call.getString("relative_url")).split("/")) : null;
				answers.put(Exchange.object("code", body == null ? 404 : 200, "body", String.valueOf(body == null ? new JSONObject() : body)));
			}
			ex.send(200, answers);
			return true;
		}
		if (!ex.method.equals("GET") || !"v2".equals(ex.seg(0)) || !"objects".equals(ex.seg(1))) return false;
		Object answer = get(store, ex.segments);
		if (answer == null) return false;
		ex.send(200, answer);
		return true;
	}

	/** The answer to GET /v2/objects/..., or null when there is no such object. */
	static Object get(Store store, String[] path) throws Exception {
		String kind = path.length > 2 ? path[2] : "";
		String last = path[path.length - 1];
		if (path.length == 4 && kind.equals("node")) {
			JSONObject node = store.nodes.get(id(path[3]));
			return node == null ? null : store.nodeJson(node);
		}
		if (path.length == 4 && kind.equals("category")) {
			JSONObject category = store.categories.get(id(path[3]));
			return category == null ? null : store.categoryJson(category);
		}
		if (path.length == 4 && kind.equals("board")) {
			JSONObject board = store.boards.get(id(path[3]));
			return board == null ? null : aboutJson(store, board);
		}
		// {id}/nodes, {id}/categories, category/{id}/nodes, board/{id}/nodes
		int id = id(path.length == 5 ? path[3] : kind);
		if ((path.length == 5 && !kind.equals("category") && !kind.equals("board")) || path.length < 4 || path.length > 5) return null;
		if (!store.boards.containsKey(id) && !store.categories.containsKey(id)) return null;
		JSONArray data = new JSONArray();
		if (last.equals("categories")) {
			for (JSONObject category : store.categoriesOf(id)) data.put(store.categoryJson(category));
		} else if (last.equals("nodes")) {
			List<JSONObject> nodes = store.nodesOf(id);
			for (JSONObject node : nodes) data.put(store.nodeJson(node));
		} else {
			return null;
		}
		return Exchange.object("data", data);
	}

	private static JSONObject aboutJson(Store store, JSONObject board) throws Exception {
		JSONObject json = store.boardJson(board);
		json.put("picture", store.imageSet("mobile@2x", "board-" + board.getInt("id")));
		if (!json.has("data")) json.put("data", Exchange.object("body", ""));
		return json;
	}

	private static int id(String text) {
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
