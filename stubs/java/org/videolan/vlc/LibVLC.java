package org.videolan.vlc;

import android.content.Context;

/**
 * Stand-in for VLC's native media library (the player is not rebuilt): it loads nothing and keeps
 * one instance.
 */
public class LibVLC {
	private static LibVLC instance = null;

	/**
	 * Always false in this stub.
	 */
	public static boolean useIOMX(Context context) {
		return false;
	}

	public static synchronized LibVLC getInstance(Context context) throws LibVlcException {
		if (instance == null) instance = new LibVLC();
		return instance;
	}
}
