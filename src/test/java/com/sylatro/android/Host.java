package com.sylatro.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.models.M4App;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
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
		// Reset after start, so each test begins from the data file's state.
		ContentServer.reset();
	}

	/** The route IndexActivity.enter builds for the board: its uri and its position in the nest's boards. */
	public static String boardRoute(String num, String boardId) {
		// Sets the current nest and loads its boards, which the app reads afterwards too.
		M4App.sylatro_num = num;
		M4App.loadBoards(app());
		for (int i = 0; i < M4App.boards.size(); i++) {
			if (boardId.equals(M4App.boards.get(i).get("id"))) return M4App.boards.get(i).get("uri") + "?position=" + i;
		}
		throw new AssertionError("no board " + boardId);
	}

	/** What the app asked to start last. */
	public static Intent started() {
		// Takes the intent off the queue, so a second call gives the one before. Fails when
		// nothing was started.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** Opens the route as the app does (Dispatcher.direct) in the router host. */
	public static Index open(String route) {
		Dispatcher.direct(app(), route);
		return open(started());
	}

	/** The router host started with the intent that the app asked for. */
	public static Index open(Intent intent) {
		// setup runs create, start and resume, so the page is built by the time this returns.
		return Robolectric.buildActivity(Index.class, intent).setup().get();
	}

	/** The shown views of the type in the tree under the root, in layout order. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		// isShown also checks the ancestors, so a view inside a hidden group is not found.
		if (type.isInstance(root) && root.isShown()) found.add(type.cast(root));
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) found.addAll(find(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	/** Runs the main looper until the condition holds, for at most 60 seconds. */
	public static void until(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			// Runs what the background threads have posted so far; the sleep below gives them time
			// to post more.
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
