package stubserver;

import org.json.JSONObject;

/**
 * Accounts, logins, tokens and follows: POST /v2/services/accounts/login, register, connect
 * (Weibo) and logout, GET /v2/me, POST /v2/objects/{id}/follow, GET /v1/me (401 for unknown
 * tokens). Users keep their password; tokens are 16 hex, "-", 16 hex.
 */
public class AccountApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		JSONObject user = store.user(ex.token());
		if (ex.is("POST", "v2/services/accounts/login")) {
			JSONObject found = find(store, "email", ex.form.get("login_name"));
			if (found == null) found = find(store, "screen_name", ex.form.get("login_name"));
			if (found == null || !found.has("password") || !found.optString("password").equals(ex.form.get("login_password"))) {
				ex.send(200, Exchange.object("error", true, "data", Exchange.object("login_error", "账号或密码错误")));
			} else {
				ex.send(200, session(store, found));
			}
		} else if (ex.is("POST", "v2/services/accounts/register")) {
			register(ex, store);
		} else if (ex.is("POST", "v2/services/accounts/connect")) {
			String member = ex.form.getOrDefault("member_id", "");
			JSONObject found = null;
			for (JSONObject u : store.users.values()) {
				if ("2".equals(u.optString("service")) && member.equals(u.optString("member_id"))) found = u;
			}
			if (found == null) {
				found = create(store, null, ex.form.get("screen_name"), null);
				found.put("service", "2").put("member_id", member).put("avatar", ex.form.get("avatar"));
			}
			ex.send(200, member.isEmpty() ? Exchange.object("error", true) : session(store, found));
		} else if (ex.is("GET", "v2/me")) {
			ex.send(user == null ? 401 : 200, user == null ? Exchange.object("error", true)
					: Exchange.object("follows_count", following(store, user), "user",
							Exchange.object("user", Exchange.object("user", userJson(store, user)))));
		} else if (ex.is("POST", "v2/services/accounts/logout")) {
			store.tokens.remove(ex.form.get("access_token"));
			ex.send(200, Exchange.object("success", true));
		} else if (ex.is("POST", "v2/objects/*/follow")) {
			if (user == null) {
				ex.send(401, Exchange.object("error", true));
			} else {
				store.follows.add(user.getString("id") + ":" + ex.seg(2));
				ex.send(200, Exchange.object("success", true));
			}
		} else if (ex.is("GET", "v1/me")) {
			if (user == null) {
				ex.send(401, Exchange.object("error", true));
			} else {
				ex.send(200, Exchange.object("favs", store.favs.containsKey(user.getString("id")) ? store.favs.get(user.getString("id")).size() : 0,
						"following", following(store, user), "avatar", avatar(store, user), "service", user.optString("service", "1"),
						"screen_name", user.optString("screen_name"), "is_default_avatar", !user.has("avatar")));
			}
		} else {
			return false;
		}
		return true;
	}

	private void register(Exchange ex, Store store) throws Exception {
		String email = ex.form.getOrDefault("email", "").trim();
		String name = ex.form.getOrDefault("screen_name", "").trim();
		String password = ex.form.getOrDefault("login_password", "");
		JSONObject errors = new JSONObject();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			errors.put("email_error", "请输入有效的邮箱");
		} else if (find(store, "email", email) != null) {
			errors.put("email_error", "该邮箱已被注册");
		}
		if (name.isEmpty()) {
			errors.put("screen_name_error", "请输入昵称");
		} else if (find(store, "screen_name", name) != null) {
			errors.put("screen_name_error", "该昵称已被使用");
		}
		if (password.length() < 6) errors.put("login_password_error", "密码至少 6 位");
		ex.send(200, errors.length() > 0 ? Exchange.object("error", true, "data", errors)
				: session(store, create(store, email, name, password)));
	}

	private static JSONObject find(Store store, String key, String value) {
		for (JSONObject u : store.users.values()) {
			if (value != null && u.has(key) && u.optString(key).equalsIgnoreCase(value.trim())) return u;
		}
		return null;
	}

	private static JSONObject create(Store store, String email, String name, String password) throws Exception {
		int id = 500;
		for (String key : store.users.keySet()) id = Math.max(id, Integer.parseInt(key));
		JSONObject user = Exchange.object("id", String.valueOf(id + 1), "screen_name", name, "created_at", System.currentTimeMillis() / 1000);
		if (email != null) user.put("email", email).put("password", password);
		store.users.put(user.getString("id"), user);
		return user;
	}

	/** A new token for the user, and the answer of login, register and connect. */
	private static JSONObject session(Store store, JSONObject user) throws Exception {
		String token;
		int n = store.tokens.size();
		do {
			token = String.format("%016x-%016x", Long.parseLong(user.getString("id")), ++n);
		} while (store.tokens.containsKey(token));
		store.tokens.put(token, user.getString("id"));
		return Exchange.object("access_token", token, "user", Exchange.object("user", userJson(store, user)));
	}

	static JSONObject userJson(Store store, JSONObject user) throws Exception {
		return Exchange.object("id", user.getString("id"), "avatar", avatar(store, user), "service", user.optString("service", "1"),
				"member_id", user.optString("member_id", user.getString("id")), "login_name", user.optString("email", user.optString("screen_name")),
				"screen_name", user.optString("screen_name"), "created_at", user.optLong("created_at"), "updated_at", user.optLong("created_at"));
	}

	private static String avatar(Store store, JSONObject user) {
		return user.has("avatar") ? user.optString("avatar") : store.image("avatar-" + user.optString("id"));
	}

	private static int following(Store store, JSONObject user) {
		int count = 0;
		for (String follow : store.follows) if (follow.startsWith(user.optString("id") + ":")) count++;
		return count;
	}
}
