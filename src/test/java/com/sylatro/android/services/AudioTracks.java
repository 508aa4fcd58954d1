package com.sylatro.android.services;

import java.io.InputStream;
import java.net.URL;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.AudioApi;

/**
 * The stand-in's audio files made known to the host's shadow MediaPlayer: each file is fetched and
 * its duration (from its length in frames) handed to the shadow.
 */
public final class AudioTracks {
	private AudioTracks() {
	}

	/** Registers the file at the URL and returns its duration in ms. */
	public static int give(String url) throws Exception {
		int ms;
		try (InputStream in = new URL(url).openStream()) {
			// Integer division drops a partial frame: 10.5 frames' worth of bytes gives 10 ×
			// FRAME_MS.
			ms = in.readAllBytes().length / AudioApi.FRAME_BYTES * AudioApi.FRAME_MS;
		}
		// Must run before the player takes this URL as its source, so the shadow knows the file's
		// duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return ms;
	}
}
