package stubserver;

import org.json.JSONObject;

/**
 * Audio files: GET /media/audio/{id}.mp3 answers, for an audio node, an MP3 of silence (MPEG-2
 * Layer III, 8 kbit/s, 16 kHz, mono: 36-byte frames of 36 ms) lasting the node's "seconds", or
 * 10 minutes. The duration is the byte length / 36 * 36 ms, which tests hand to the host's shadow
 * player.
 */
public class AudioApi implements Api {
	public static final int FRAME_BYTES = 36;
	public static final int FRAME_MS = 36;

	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (!ex.is("GET", "media/audio/*") || !ex.seg(2).matches("\\d{1,9}\\.mp3")) return false;
		JSONObject node = store.nodes.get(Integer.parseInt(ex.seg(2).replace(".mp3", "")));
		if (node == null || !"audio".equals(Store.routeType(store.boards.get(node.getInt("board"))))) return false;
		int frames = node.optInt("seconds", 600) * 1000 / FRAME_MS;
		byte[] mp3 = new byte[frames * FRAME_BYTES];
		for (int i = 0; i < mp3.length; i += FRAME_BYTES) {
			mp3[i] = (byte) 0xFF;
			mp3[i + 1] = (byte) 0xF3;
			mp3[i + 2] = (byte) 0x18;
			mp3[i + 3] = (byte) 0xC0;
		}
		ex.send(200, "audio/mpeg", mp3);
		return true;
	}
}
