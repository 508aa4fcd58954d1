package stubserver;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Sina Weibo's API on api.weibo.com/2 (the calls SinaAPI makes), answered from the
 * data file's "weibo" key: users/show, statuses/user_timeline, friendships/show and create,
 * statuses/update and upload (the status text comes URL-encoded, as Weibo asks). Follows and
 * posted statuses are kept in memory. An error is an HTTP status.
 */
public class WeiboApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (!ex.host.equals("api.weibo.com") || !"2".equals(ex.seg(0))) return false;
		JSONObject weibo = store.data.getJSONObject("weibo");
		String token = ex.method.equals("GET") ? ex.query.get("access_token") : ex.form.get("access_token");
		JSONObject me = null;
		for (JSONObject u : Store.list(weibo, "users")) if (token != null && token.equals(u.optString("access_token", null))) me = u;
		String api = ex.path.substring(3);
		// This call is answered for any uid with no access token or a wrong one, since the token
		// check comes only after it. Weibo asks for a valid access token on its calls.
		if (api.equals("statuses/user_timeline.json")) {
			JSONObject user = user(weibo, ex.query.get("uid"));
			if (user == null) {
				error(ex, 400);
				return true;
			}
			JSONArray statuses = new JSONArray();
			JSONArray all = user.getJSONArray("statuses");
			int count = Integer.parseInt(ex.query.getOrDefault("count", "20"));
			for (int i = 0; i < all.length() && i < count; i++) statuses.put(status(store, all.getJSONObject(i), user));
			ex.send(200, Exchange.object("statuses", statuses, "total_number", all.length()));
		} else if (me == null) {
			error(ex, 401);
		} else if (api.equals("users/show.json")) {
			JSONObject user = user(weibo, ex.query.get("uid"));
			if (user == null) error(ex, 400);
			else ex.send(200, userJson(store, user));
		} else if (api.equals("friendships/show.json")) {
			JSONObject source = user(weibo, ex.query.get("source_id"));
			JSONObject target = user(weibo, ex.query.get("target_id"));
			if (source == null || target == null) {
				error(ex, 400);
			} else {
				ex.send(200, Exchange.object("source", relation(weibo, source, target), "target", relation(weibo, target, source)));
			}
		} else if (api.equals("friendships/create.json")) {
			JSONObject target = user(weibo, ex.form.get("uid"));
			String follow = me.getLong("id") + ":" + ex.form.get("uid");
			if (target == null) {
				error(ex, 400);
			} else if (weibo.getJSONArray("follows").toString().contains("\"" + follow + "\"")) {
				error(ex, 403);
			} else {
				weibo.getJSONArray("follows").put(follow);
				ex.send(200, userJson(store, target));
			}
		} else if (api.equals("statuses/update.json") || api.equals("statuses/upload.json")) {
			String text = URLDecoder.decode(ex.form.getOrDefault("status", ""), "UTF-8");
			if (text.trim().isEmpty()) {
				error(ex, 400);
			} else if (text.length() > 140) {
				error(ex, 400);
			} else if (api.equals("statuses/upload.json") && ex.files.isEmpty()) {
				error(ex, 400);
			} else {
				JSONArray statuses = me.getJSONArray("statuses");
				JSONObject status = Exchange.object("mid", 3578000000000000L + statuses.length(), "text", text,
						"created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()),
						"source", "<a href=\"http://weibo.com\" rel=\"nofollow\">" + ex.form.getOrDefault("source", "") + "</a>",
						"reposts_count", 0, "comments_count", 0, "picture", !ex.files.isEmpty());
				JSONArray newest = new JSONArray().put(status);
				for (int i = 0; i < statuses.length(); i++) newest.put(statuses.get(i));
				me.put("statuses", newest);
				ex.send(200, status(store, status, me));
			}
		} else {
			error(ex, 404);
		}
		return true;
	}

	private static JSONObject user(JSONObject weibo, String uid) {
		for (JSONObject u : Store.list(weibo, "users")) if (String.valueOf(u.optLong("id")).equals(uid)) return u;
		return null;
	}

	private static JSONObject userJson(Store store, JSONObject user) throws Exception {
		JSONObject json = new JSONObject(user.toString());
		json.remove("statuses");
		json.remove("access_token");
		json.put("idstr", String.valueOf(user.getLong("id")));
		json.put("profile_image_url", store.image("weibo-avatar-" + user.getLong("id")));
		json.put("avatar_large", store.image("weibo-avatar-" + user.getLong("id")) + "/180");
		json.put("statuses_count", user.getJSONArray("statuses").length());
		return json;
	}

	/** A status as Weibo gives it; with its author when the author is given. */
	private static JSONObject status(Store store, JSONObject status, JSONObject author) throws Exception {
		JSONObject json = new JSONObject(status.toString());
		long mid = status.getLong("mid");
		json.remove("picture");
		json.put("id", mid);
		json.put("idstr", String.valueOf(mid));
		if (status.optBoolean("picture")) {
			json.put("thumbnail_pic", store.image("weibo-" + mid) + "/120");
			json.put("bmiddle_pic", store.image("weibo-" + mid) + "/440");
			json.put("original_pic", store.image("weibo-" + mid));
		}
		if (status.has("retweeted_status")) json.put("retweeted_status", status(store, status.getJSONObject("retweeted_status"), null));
		if (author != null) json.put("user", userJson(store, author));
		return json;
	}

	private static JSONObject relation(JSONObject weibo, JSONObject one, JSONObject other) throws Exception {
		String follows = weibo.getJSONArray("follows").toString();
		return Exchange.object("id", one.getLong("id"), "screen_name", one.optString("screen_name"),
				"following", follows.contains("\"" + one.getLong("id") + ":" + other.getLong("id") + "\""),
				"followed_by", follows.contains("\"" + other.getLong("id") + ":" + one.getLong("id") + "\""));
	}

	/**
	 * Error bodies here carry only the status as text ("HTTP 400") and the request path. Weibo's
	 * own error bodies also give a numeric error_code that names the cause.
	 */
	private static void error(Exchange ex, int status) throws Exception {
		ex.send(status, Exchange.object("error", "HTTP " + status, "request", ex.path));
	}
}
