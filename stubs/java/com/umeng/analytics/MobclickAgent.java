package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng's analytics agent (not rebuilt): it only remembers the screen last resumed.
 */
public final class MobclickAgent {
	public static Context resumed = null;

	public static void onResume(Context context) {
		resumed = context;
	}

	public static void onPause(Context context) {
		if (resumed == context) resumed = null;
	}
}
