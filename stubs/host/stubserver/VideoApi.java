package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONObject;

/**
 * Video streams, computed from a video node's "seconds" (a node with "playable": false has none):
 * GET /v1/misc/video/lookup/{id} answers {"urls":[its m3u8]} (404 without "urls" when there
 * is none); GET /media/video/{id}.m3u8 lists 20 s segments of two 10 s parts each, as plain-http
 * lines ".../{id}/ipad{k}_{j}.ts"; those answer a redirect to ".../{id}/{k}.ts?part={j}", which
 * answers MPEG-TS null packets; GET /media/video/{id}.mp4 (the content_url of nodes with "stream")
 * answers an MP4 file-type box.
 */
public class VideoApi implements Api {
	public static final int SEGMENT_SECONDS = 20;

	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (ex.is("GET", "v1/misc/video/lookup/*")) {
			JSONObject node = video(store, ex.seg(4));
			if (node == null) {
				ex.send(404, Exchange.object("error", true, "message", "no video " + ex.seg(4)));
			} else {
				ex.send(200, Exchange.object("urls", Exchange.array(List.of(store.host + "/media/video/" + node.getInt("id") + ".m3u8"))));
			}
			return true;
		}
		if (!ex.method.equals("GET") || !"media".equals(ex.seg(0)) || !"video".equals(ex.seg(1))) return false;
		String file = ex.seg(ex.segments.length - 1);
		JSONObject node = video(store, ex.seg(2).replaceAll("\\.(m3u8|mp4)$", ""));
		int seconds = node == null ? 0 : node.optInt("seconds", 30);
		int segment = ex.segments.length == 4 && file.matches("(ipad)?\\d{1,4}(_[01])?\\.ts") ? Integer.parseInt(file.replaceAll("\\D*(\\d+).*", "$1")) : -1;
		if (node == null || (ex.segments.length == 4 && segment * SEGMENT_SECONDS >= seconds)) return false;
		String base = store.host.replaceFirst("^https:", "http:") + "/media/video/" + node.getInt("id") + "/";
		if (ex.segments.length == 3 && file.endsWith(".m3u8")) {
			StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS / 2 + "\n");
			for (int k = 0; k * SEGMENT_SECONDS < seconds; k++) {
				float part = Math.min(SEGMENT_SECONDS, seconds - k * SEGMENT_SECONDS) / 2f;
				for (int j = 0; j < 2; j++) m3u8.append("#EXTINF:").append(part).append(",\n").append(base).append("ipad").append(k).append('_').append(j).append(".ts\n");
			}
			ex.send(200, "application/vnd.apple.mpegurl", m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8));
		} else if (ex.segments.length == 3 && file.endsWith(".mp4") && node.optBoolean("stream")) {
			ex.send(200, "video/mp4", new byte[] { 0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0 });
		} else if (segment >= 0 && file.startsWith("ipad")) {
			ex.http.getResponseHeaders().set("Location", base + file.replaceAll("ipad(\\d+)_(\\d)\\.ts", "$1.ts?part=$2"));
			ex.send(302, "text/plain", new byte[0]);
		} else if (segment >= 0) {
			// Eight null packets (PID 0x1FFF) with no PAT or PMT, so unlike a real HLS segment
			// there is no programme for a player to decode.
			byte[] ts = new byte[188 * 8];
			for (int i = 0; i < ts.length; i += 188) {
				ts[i] = 0x47;
				ts[i + 1] = 0x1F;
				ts[i + 2] = (byte) 0xFF;
				ts[i + 3] = 0x10;
			}
			ex.send(200, "video/mp2t", ts);
		} else {
			return false;
		}
		return true;
	}

	/** The playable video node of that id, or null. */
	private static JSONObject video(Store store, String id) throws Exception {
		JSONObject node = id.matches("\\d{1,9}") ? store.nodes.get(Integer.parseInt(id)) : null;
		if (node == null || !"video".equals(Store.routeType(store.boards.get(node.getInt("board"))))) return null;
		return node.optBoolean("playable", true) ? node : null;
	}
}
