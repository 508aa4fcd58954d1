package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Nests and their boards: GET /v2/objects/sylatro/{num} and GET /v2/objects/sylatro/{num}/themes.
 */
public class NestApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (!"v2".equals(ex.seg(0)) || !"objects".equals(ex.seg(1)) || !"sylatro".equals(ex.seg(2))) return false;
		JSONObject nest = store.nests.get(ex.seg(3));
		if (nest == null) {
			ex.send(404, new JSONObject());
		} else if (ex.is("GET", "v2/objects/sylatro/*")) {
			ex.send(200, store.nestJson(nest, store.user(ex.token())));
		} else if (ex.is("GET", "v2/objects/sylatro/*/themes")) {
			JSONArray boards = new JSONArray();
			for (JSONObject board : store.boardsOf(nest.getString("sylatro_num"))) boards.put(store.boardJson(board));
			ex.send(200, boards);
		} else {
			return false;
		}
		return true;
	}
}
