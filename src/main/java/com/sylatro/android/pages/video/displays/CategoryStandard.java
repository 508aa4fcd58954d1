/*
 * Shows a pull-to-refresh list with one card per string-keyed record, filled from its "title",
 * "description" and "picture" values. Every constructor calls init, which hands the refresh and
 * row-building listeners to the base list. setData swaps the record list and sets the row count,
 * and onGetView fills the row container for one position. Pulling up or down starts a background
 * task whose onDone calls reset; any other pull state calls reset at once.
 */
package com.sylatro.android.pages.video.displays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class CategoryStandard extends VariableListView {

	@SuppressWarnings("unused")
	private Context contxt = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	private OnGetViewListener onGetView = new OnGetViewListener() {
		@Override
		public void onGetView(int position, View v, VariableListView list) {
			// If a position is past the end of the record list, or its record is null, the row
			// container is left empty.
			if (position < data.size()) {
				HashMap<String, Object> data_item = data.get(position);
				if (data_item != null) {
					StandardItemView item_view = new StandardItemView(context);
					item_view.setSpacing(22);
					item_view.setItemHeight(158);
					item_view.setIconSize(210, 158);
					item_view.setTitle((String) data_item.get("title"));
					item_view.setDesc((String) data_item.get("description"));
					// The image is only requested while the list is not being touched. Its URL is
					// the "picture" value plus "/" and the pixel width, so if dipToPx turns 210 dp
					// into 420 px the URL ends in "/420".
					if (!list.isTouching()) {
						item_view.icon.loadImg((String) data_item.get("picture") + "/" + Util.dipToPx(context, 210), Util.dipToPx(context, 210), Util.dipToPx(context, 158));
					}
					item_view.title.setMaxLines(2);
					item_view.setBackgroundResource(R.drawable.video_standard_item_bg);

					((ViewGroup) v).addView(item_view);
				}
			}
		}
	};

	private OnRefreshListener onRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh(PullState state) {
			switch (state) {
			case PULL_UP:
				new AsyncLoadMore().execute();
				break;
			case PULL_DOWN:
				new AsyncUpdate().execute();
				break;
			default:
				reset();
				break;
			}
		}
	};

	public CategoryStandard(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CategoryStandard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public CategoryStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		setOnRefreshListener(onRefresh);
		setOnGetViewListener(onGetView);
		setItemHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * A null argument keeps the current list. The count is always reset from whichever list is
	 * kept.
	 */
	public void setData(ArrayList<HashMap<String, Object>> data) {
		if (data != null) {
			this.data = data;
		}
		setCount(this.data.size());
	}

	/**
	 * doTask does nothing, so onDone's reset simply ends the pull-up. AsyncUpdate does the same
	 * for pull-down.
	 */
	class AsyncLoadMore extends AsyncTask {
		@Override
		public void doTask() {
		}

		@Override
		public void onDone() {
			reset();
		}
	}

	class AsyncUpdate extends AsyncTask {
		@Override
		public void doTask() {
		}

		@Override
		public void onDone() {
			reset();
		}
	}

}
