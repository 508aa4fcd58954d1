package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for Flurry's analytics agent (not rebuilt): it takes the sessions it is told of and
 * sends nothing.
 */
public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
