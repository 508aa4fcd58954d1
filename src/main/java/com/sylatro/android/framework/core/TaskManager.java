/*
 * Static-only entry point; the private constructor prevents instances from being created.
 */
package com.sylatro.android.framework.core;

public class TaskManager {
	private TaskManager() {}
	public static void put(AsyncTask asyncTask) {}
}
