package stubserver;

import org.json.JSONObject;

/**
 * Settings: GET /v1/devices/can_upgrade offers the data file's latest version when it is newer
 * than the caller's (from its User-Agent, "Sylatro for Android/2.0 .1"), else answers {}; POST
 * /v1/users/deactive revokes the token in the form field.
 */
public class SettingsApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (ex.is("GET", "v1/devices/can_upgrade")) {
			String latest = store.data.optJSONObject("settings").optString("latest_version");
			String agent = ex.http.getRequestHeaders().getFirst("User-Agent");
			String mine = agent == null ? "" : agent.replaceAll("^.*/", "").replace(" ", "");
			ex.send(200, compare(latest, mine) > 0 ? Exchange.object("version", latest) : new JSONObject());
			return true;
		}
		if (ex.is("POST", "v1/users/deactive")) {
			store.tokens.remove(ex.form.getOrDefault("access_token", ""));
			ex.send(200, new JSONObject());
			return true;
		}
		return false;
	}

	/** Compares dotted versions number by number. */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = number(x, i) - number(y, i);
			if (d != 0) return d;
		}
		return 0;
	}

	private static int number(String[] parts, int i) {
		try {
			return i < parts.length ? Integer.parseInt(parts[i]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
