package com.sylatro.android.libs.bases;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sylatro.android.framework.core.Util;

/**
 * Device facts for the old (libs) code; what framework.core.Util already does is handed on to it.
 */
public class DeviceInfo {

	/** Converts a size in dp (the old screens' sizes: a row of 70, a 44 high header) to pixels. */
	public static int conversePX(Context context, int dp) {
		// Rounded to the nearest pixel. For example, 44 dp at density 1.5 gives 66 px, and 70 dp
		// at density 2 gives 140 px.
		return Math.round(dp * Util.getScreenDensity(context));
	}

	public static int getScreenWidth(Context context) {
		return Util.getScreenWidth(context);
	}

	public static String getID(Context context) {
		return Util.getDeviceID(context);
	}

	public static boolean isValidNetWork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// There is no active network when getActiveNetworkInfo gives null.
		return info != null && info.isConnected();
	}
}
