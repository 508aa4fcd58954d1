package com.sylatro.android;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.libs.bases.Model;

import java.util.Stack;

/**
 * The application: sets up image loading for the screen's density and applies the server and
 * proxy choices that the settings screen saved.
 */
public class M4Application extends Application {
	/** Every screen built on Base or BaseActivity, in the order it was created. */
	public static Stack<Activity> stack_activity = new Stack<Activity>();

	@Override
	public void onCreate() {
		super.onCreate();
		ImageLoader.init(this);
		ImageLoader.setClarity(getResources().getDisplayMetrics().density);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the saved value "mee4" switches to the test server. With nothing saved, the default
		// "sylatro" keeps the normal one.
		if ("mee4".equals(prefs.getString("domain", "sylatro"))) {
			Model.SERVICE = Model.TEST;
			ApiLoader.setServerTesting();
		}
		String host = prefs.getString("proxy_host", null);
		// A proxy is set only when a host was saved; the port falls back to 8888.
		if (host != null) Http.setProxy(host, prefs.getInt("proxy_port", 8888));
	}
}
