package org.videolan.vlc;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Stand-in for VLC's playback service controller (the player is not rebuilt). It keeps the media it
 * is handed and, as the real player does when playback starts, broadcasts "DISMISS" so that the
 * pages close their loading dialog.
 */
public class AudioServiceController {
	private static final AudioServiceController instance = new AudioServiceController();

	private Context context = null;
	public final ArrayList<String> playlist = new ArrayList<String>();
	public boolean playing = false;

	public static AudioServiceController getInstance() {
		return instance;
	}

	/**
	 * Binds no service here, only keeps the context.
	 */
	public void bindAudioService(Context context) {
		this.context = context.getApplicationContext();
	}

	public void append(ArrayList<String> media) {
		playlist.addAll(media);
		playing = !playlist.isEmpty();
		if (playing && context != null) context.sendBroadcast(new Intent("DISMISS"));
	}

	public void stop() {
		playlist.clear();
		playing = false;
	}
}
