package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request to the content server stand-in: method, path segments, query and form fields, the
 * caller's token, and the answer.
 */
public class Exchange {
	public final HttpExchange http;
	public final String method;
	public final String host;
	public final String path;
	public final String[] segments;
	public final Map<String, String> query = new HashMap<>();
	public final Map<String, String> form = new HashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	public final String rawQuery;

	Exchange(HttpExchange http) throws Exception {
		this.http = http;
		method = http.getRequestMethod();
		String h = http.getRequestHeaders().getFirst("Host");
		host = h == null ? "" : h.replaceAll(":.*", "");
		path = http.getRequestURI().getRawPath();
		segments = path.replaceAll("^/+|/+$", "").split("/");
		rawQuery = http.getRequestURI().getRawQuery();
		parse(rawQuery, query);
		byte[] body = readAll(http.getRequestBody());
		String type = http.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body, type.replaceAll(".*boundary=", "").replaceAll(";.*", "").replace("\"", ""));
		} else if (body.length > 0) {
			parse(new String(body, StandardCharsets.UTF_8), form);
		}
	}

	/** Segment i of the path, or null. */
	public String seg(int i) {
		return i < segments.length ? segments[i] : null;
	}

	public boolean is(String method, String pattern) {
		if (!this.method.equals(method)) return false;
		String[] parts = pattern.split("/");
		if (parts.length != segments.length) return false;
		for (int i = 0; i < parts.length; i++) {
			if (!parts[i].equals("*") && !parts[i].equals(segments[i])) return false;
		}
		return true;
	}

	/** The caller's token; empty, missing and "null" mean nobody. */
	public String token() {
		String token = http.getRequestHeaders().getFirst("Sylatro-Access-Token");
		return token == null || token.isEmpty() || token.equals("null") ? null : token;
	}

	public void send(int status, Object json) throws Exception {
		send(status, "application/json; charset=utf-8", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
	}

	public void send(int status, String type, byte[] body) throws Exception {
		http.getResponseHeaders().set("Content-Type", type);
		http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = http.getResponseBody();
		out.write(body);
		out.close();
	}

	public static JSONObject object(Object... keyValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < keyValues.length; i += 2) o.put((String) keyValues[i], keyValues[i + 1]);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	public static JSONArray array(Iterable<?> items) {
		JSONArray a = new JSONArray();
		for (Object item : items) a.put(item);
		return a;
	}

	private static void parse(String text, Map<String, String> into) throws Exception {
		if (text == null || text.isEmpty()) return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	private void multipart(byte[] body, String boundary) {
		String text = new String(body, StandardCharsets.ISO_8859_1);
		// Splits on the boundary text wherever it occurs, while multipart bodies delimit only at a
		// line start after CRLF, so file bytes containing the boundary text are cut here.
		for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4).replaceAll("\r\n$", "");
			String name = head.replaceAll("(?s).*?name=\"([^\"]*)\".*", "$1");
			if (head.contains("filename=")) {
				files.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
			} else {
				form.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > -1;) out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
