package org.videolan.vlc;

/**
 * Stand-in for VLC's library error (the player is not rebuilt).
 */
public class LibVlcException extends Exception {
	public LibVlcException(String message) {
		super(message);
	}
}
