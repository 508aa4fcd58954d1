package com.sylatro.android.pages.video;

import static com.sylatro.android.Host.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.views.StandardItemView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.vlc.AudioServiceController;

/** What the video page tests share: the server, an ARM device, the player stand-in, the routes. */
public abstract class VideoScreens {
	/**
	 * Every video page test extends this class, so each one gets this rule.
	 */
	@Rule
	public final Leftovers leftovers = new Leftovers();

	private final String abi = Build.CPU_ABI;

	@Before
	public void armDeviceAndServer() throws Exception {
		Host.startServer();
		// The play paths check the ABI. Each test starts on ARM, and the non-ARM case switches it
		// over itself.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
		// The player is one shared instance, and playlist() reads it. Stopping it keeps an earlier
		// test's URLs out of this one.
		AudioServiceController.getInstance().stop();
	}

	@After
	public void restoreAbi() {
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
	}

	static List<String> playlist() {
		return AudioServiceController.getInstance().playlist;
	}

	/** The rows of the page's list, once it shows that many. */
	static List<StandardItemView> rows(Activity activity, int count) {
		// Waits for the exact count, because rows can arrive in stages and an early read would be
		// short.
		Host.until(() -> find(activity.getWindow().getDecorView(), StandardItemView.class).size() == count);
		return find(activity.getWindow().getDecorView(), StandardItemView.class);
	}

	static List<String> titles(List<StandardItemView> rows) {
		List<String> titles = new ArrayList<>();
		for (StandardItemView row : rows) titles.add(row.title.getText().toString());
		return titles;
	}

	/** Taps the row (its list cell) and answers the screen it asks for. */
	static Intent tap(Activity activity, StandardItemView row) {
		((View) row.getParent().getParent()).performClick();
		// Runs the click's posted work on the main looper so the activity start gets recorded.
		// getNextStartedActivity consumes it, and returns null if nothing started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}
}
