package com.sylatro.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import com.sylatro.android.framework.data.ImageLoader;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * What a test leaves for the next ones in the same JVM. The app's background work outlives the
 * test that started it: it writes M4User's fields and the server's store, and what it posts to the
 * main looper after the test runs when the next test starts. So a test ends (after its @After)
 * once that work is done, and starts (before its @Before) once an earlier test's work is done and
 * with the process-wide values a new process has.
 */
public final class Leftovers extends ExternalResource {
	@Override
	protected void before() {
		finish("an earlier test's background work still runs: ");
		// Activities of earlier tests stay on this static stack; a new process starts with it
		// empty.
		M4Application.stack_activity.clear();
		// Each Application.onCreate adds the package to the folder; a process runs it once.
		ReflectionHelpers.setStaticField(ImageLoader.class, "DOWNLOAD_DIR", Environment.getExternalStorageDirectory().toString());
		// Sets the loader up again on the reset folder, as the one Application.onCreate of a new
		// process would.
		ImageLoader.init(RuntimeEnvironment.getApplication());
	}

	@Override
	protected void after() {
		finish("the test's background work still runs: ");
	}

	/** Runs the main looper until no other thread runs the app's code, for at most 30 s. */
	public static void finish(String failure) {
		// A background task that never ends fails the test after 30 s and names the thread and
		// frame it was in, not hanging the run.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// Results posted to the main looper may start more background work, so the looper runs
			// before each check.
			shadowOf(Looper.getMainLooper()).idle();
			String busy = busy();
			// What a thread posts before it ends must run too.
			if (busy == null && shadowOf(Looper.getMainLooper()).isIdle()) return;
			if (System.currentTimeMillis() > end) fail(failure + busy);
			try {
				// Gives the workers time between checks rather than spinning.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** A thread other than this one (and the timers, which repeat) running the app's code, or null. */
	private static String busy() {
		// An AsyncTask's worker posts its result after the app's code has returned.
		if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) return "an AsyncTask";
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			// This thread's own stack is in the app's code while a test runs. Timers repeat and
			// would never count as done.
			if (thread.getKey() == Thread.currentThread() || thread.getKey().getClass().getName().equals("java.util.TimerThread")) continue;
			for (StackTraceElement frame : thread.getValue()) {
				String name = frame.getClassName();
				// Any frame counts, so a thread counts as busy while app code waits in a library
				// call lower down.
				if (name.startsWith("com.sylatro.") || name.startsWith("com.example.android.bitmapfun.")) return thread.getKey().getName() + " in " + frame;
			}
		}
		return null;
	}
}
