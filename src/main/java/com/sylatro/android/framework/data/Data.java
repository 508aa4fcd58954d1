package com.sylatro.android.framework.data;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The extra data handed from Dispatcher.direct to the page's Request through the intent.
 */
public class Data implements Serializable {
	/**
	 * Serializable so the intent can carry it. The map's values must be Serializable as well.
	 */
	private final HashMap<String, Object> data;

	public Data(HashMap<String, Object> data) {
		this.data = data;
	}

	public HashMap<String, Object> getData() {
		return data;
	}
}
