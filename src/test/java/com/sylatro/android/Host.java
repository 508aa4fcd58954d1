package com.sylatro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

/**
 * What the tests need of the host: the content server stand-in at its data file's state, and a way
 * to let the app's background threads finish while the main looper runs what they post.
 */
public final class Host {
	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void startServer() throws Exception {
		ContentServer.start();
		ContentServer.reset();
	}

	/** Runs the main looper until the condition holds, for at most 60 seconds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("the app did not get there in 60 s");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
