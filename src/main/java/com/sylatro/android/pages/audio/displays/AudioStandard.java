/*
 * Shows a list of audio entries, each a map keyed by "title", "artist" and "artwork", as rows of a
 * VariableListView. setData stores the list and sets the row count, the get-view listener builds
 * one StandardItemView per visible position from that list, and the refresh listener reacts to
 * pull gestures. Pulling up or down runs an AsyncTask subclass whose onDone calls reset(); any
 * other pull state calls reset() at once.
 */
package com.sylatro.android.pages.audio.displays;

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

public class AudioStandard extends VariableListView {
	private Context contxt = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	public AudioStandard(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public AudioStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public AudioStandard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		setOnRefreshListener(onRefresh);
		setOnGetViewListener(onGetView);
		setItemHeight(LayoutParams.WRAP_CONTENT);
	}

	/**
	 * A null argument keeps the current list, yet the count is still set again from it; for
	 * example, setData(null) after five items sets the count to 5 once more.
	 */
	public void setData(ArrayList<HashMap<String, Object>> data) {
		if (data != null) {
			this.data = data;
		}
		setCount(this.data.size());
	}

	private OnGetViewListener onGetView = new OnGetViewListener() {
		
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			// Positions at or past the list's size add nothing and leave the row container empty,
			// as does a null map at that position.
			if (position < AudioStandard.this.data.size()) {
				HashMap<String, Object> item = AudioStandard.this.data.get(position);
				if (item != null) {
					int size = Util.dipToPx(context, 100);
					StandardItemView item_view = new StandardItemView(context);
					item_view.setSpacing(24);
					item_view.setTag(position);
					item_view.setIconSize(100);
					item_view.setItemHeight(102);
					item_view.setSubIconWidth(88);
					item_view.desc.setSingleLine(true);
					item_view.setDesc((String)item.get("artist"));
					item_view.setTitle((String)item.get("title"));
					item_view.setBackgroundResource(R.drawable.audio_standard_item_bg);
					// The pixel size of 100 dip is appended to the artwork path and requested for
					// both sides; if that conversion gives 200, the path becomes the artwork value
					// plus "/200".
					item_view.icon.loadImg((String)item.get("artwork") + "/" + size, size, size);
					((ViewGroup)v).addView(item_view);
				}
			}
		}
	};

	private OnRefreshListener onRefresh = new OnRefreshListener() {
		
		@Override
		public void onRefresh(PullState pull) {
			switch (pull) {
			case PULL_UP:
				/*异步加载尾部数据*/
				new AsyncLoadMore().execute();
				break;
			case PULL_DOWN:
				new AsyncUpdate().execute();
				break;
			default:
				/*其他状态时重置列表*/
				reset();
			}
		}
	};

    class AsyncUpdate extends AsyncTask {

		@Override
		public void doTask() {
		}

		@Override
		public void onDone() {
			reset();
		}

	};

	class AsyncLoadMore extends AsyncTask {

		@Override
		public void doTask() {
		}

		@Override
		public void onDone() {
			reset();
		}

	};
}
