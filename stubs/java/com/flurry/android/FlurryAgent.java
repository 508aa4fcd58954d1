package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry's analytics agent (not rebuilt): it only counts the sessions it is told of.
 */
public final class FlurryAgent {
	public static int openSessions = 0;

	public static void onStartSession(Context context, String apiKey) {
		openSessions++;
	}

	public static void onEndSession(Context context) {
		openSessions--;
	}
}
