package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Images: GET /img/{key} and /img/{key}/{N} answer a PNG, N pixels square when N is given, in a
 * colour computed from the key, with a darker frame so that it shows against any background.
 */
public class MediaApi implements Api {
	@Override
	public boolean handle(Exchange ex, Store store) throws Exception {
		if (ex.method.equals("GET") && "img".equals(ex.seg(0)) && ex.segments.length >= 2) {
			int size = ex.segments.length > 2 ? Math.max(1, Math.min(1024, Integer.parseInt(ex.seg(2)))) : 0;
			ex.send(200, "image/png", png(size == 0 ? 160 : size, size == 0 ? 120 : size, ex.seg(1).hashCode()));
			return true;
		}
		return false;
	}

	static byte[] png(int width, int height, int seed) throws Exception {
		int mixed = seed * 0x9E3779B1;
		int rgb = 0x404040 | ((mixed ^ mixed >>> 15) & 0xbfbfbf);
		byte[] fill = { (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb };
		byte[] frame = { (byte) ((rgb >> 17) & 0x7f), (byte) ((rgb >> 9) & 0x7f), (byte) ((rgb >> 1) & 0x7f) };
		int border = Math.max(1, Math.min(width, height) / 16);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
			for (int y = 0; y < height; y++) {
				z.write(0);
				for (int x = 0; x < width; x++) {
					boolean edge = x < border || y < border || x >= width - border || y >= height - border;
					z.write(edge ? frame : fill);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(width);
		h.writeInt(height);
		h.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
		out.writeInt(data.length);
		byte[] name = type.getBytes("US-ASCII");
		out.write(name);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt((int) crc.getValue());
	}
}
