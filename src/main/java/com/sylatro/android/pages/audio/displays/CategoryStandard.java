/*
 * Shows category entries, maps keyed by "title", "artist" and "picture", as rows of a
 * VariableListView, with the same flow as the audio list: setData sets the list and row count, the
 * get-view listener builds a StandardItemView per row, and pull gestures start tasks whose onDone
 * calls reset(). Rows differ in their fixed 122 by 110 icon with its own backdrop and padding.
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

public class CategoryStandard extends VariableListView {
	private Context contxt = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

	public CategoryStandard(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public CategoryStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public CategoryStandard(Context context, AttributeSet attrs, int defStyle) {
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
	 * Null keeps the previous list while the count is recomputed from it, so the list used for
	 * rows is never null here.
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
			// Rows whose position is past the list, or whose map is null, stay empty.
			if (position < CategoryStandard.this.data.size()) {
				HashMap<String, Object> item = CategoryStandard.this.data.get(position);
				if (item != null) {
					int padding = Util.dipToPx(context, 5);
					StandardItemView item_view = new StandardItemView(context);
					item_view.setSpacing(24);
					item_view.setTag(position);
					item_view.setItemHeight(110);
					item_view.setIconSize(122, 110);
					item_view.desc.setSingleLine(true);
					item_view.setTitle((String)item.get("title"));
					item_view.setDesc((String)item.get("artist"));
					// Unlike the audio list, the picture path is loaded as stored, with no size
					// suffix.
					item_view.icon.loadImg((String)item.get("picture"), 122, 110);
					item_view.icon.setBackgroundResource(R.drawable.audio_standard_cate_bg);
					item_view.setBackgroundResource(R.drawable.audio_category_standard_item_bg);
					// The icon gets 5 dip of padding on each side plus 12 dip more on the left; if
					// one dip is two pixels, that is 34 px on the left and 10 px elsewhere.
					item_view.icon.setPadding(padding + Util.dipToPx(context, 12), padding, padding, padding);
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
