package stubserver;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The nest's info feed, GET /v2/objects/sylatro/{num}/home: the nest, and one activity per visible
 * content board that has nodes (the board with its last day's nodes as "updates": those published
 * within a day of its newest), newest first.
 */
public class HomeApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		JSONObject nest = store.nests.get(ex.seg(3));
		if (!ex.is("GET", "v2/objects/sylatro/*/home") || nest == null) return false;
		JSONObject home = store.nestJson(nest, store.user(ex.token()));
		home.put("picture", store.imageSet("mobile@2x", "nest-" + nest.getString("sylatro_num")));
		home.put("description", nest.optString("description"));
		List<JSONObject> activities = new ArrayList<>();
		for (JSONObject board : store.boardsOf(nest.getString("sylatro_num"))) {
			List<JSONObject> nodes = store.nodesOf(board.getInt("id"));
			if (!board.optBoolean("visible", true) || nodes.isEmpty()
					|| !List.of("article", "photo", "audio", "video").contains(Store.routeType(board))) continue;
			JSONArray updates = new JSONArray();
			ZonedDateTime dayBefore = time(nodes.get(0), "published_at").minusDays(1);
			for (JSONObject node : nodes) if (!time(node, "published_at").isBefore(dayBefore)) updates.put(store.nodeJson(node));
			JSONObject activity = store.boardJson(board);
			activity.put("updates", updates);
			activity.put("update_counts", updates.length());
			activities.add(activity);
		}
		activities.sort(Comparator.comparing((JSONObject a) -> time(a, "updated_at")).reversed());
		ex.send(200, Exchange.object("nest", home, "activities", Exchange.array(activities)));
		return true;
	}

	private static ZonedDateTime time(JSONObject json, String key) {
		return ZonedDateTime.parse(json.optString(key), DateTimeFormatter.RFC_1123_DATE_TIME);
	}
}
