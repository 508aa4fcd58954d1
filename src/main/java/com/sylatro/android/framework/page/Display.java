/*
 * Contract for views that take a board index and a list of row maps.
 */
package com.sylatro.android.framework.page;

import java.util.ArrayList;
import java.util.HashMap;

public interface Display {
	public void setBoardIndex(int index);
	public void setData(ArrayList<HashMap<String, Object>> listData);
}
