/*
 * Shows photo thumbnails as a pull-to-refresh grid of four columns, filled from the list of maps
 * passed to setData. Each cell gets an AsyncImageView that loads the map's thumbnail URL. A pull
 * starts an AsyncLoadMore or AsyncUpdate task that calls reset() when done, and any other pull
 * state calls reset() right away.
 */
package com.sylatro.android.pages.photo.displays;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("unused")
public class PhotoStandard extends VariableListView {
	private Context contxt = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	
	private OnGetViewListener onGetView = new OnGetViewListener() {
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			// Cells beyond the end of data, or with a null map, stay empty.
			if (position < data.size()) {
				HashMap<String, Object> item = data.get(position);
				if (item == null)
					return;
				
				int item_size = Util.dipToPx(context, 150);
				
				AsyncImageView img = new AsyncImageView(context);
				// The load size is a quarter of the screen width on each side, so a 1080-pixel
				// screen asks for 270 by 270. This is independent of the 150 dp square the view is
				// laid out at.
				img.loadImg((String) item.get("thumbnail"), Util.getScreenWidth(context)/4, Util.getScreenWidth(context)/4);
				
				((ViewGroup) v).addView(img, new ViewGroup.LayoutParams(item_size, item_size));
				
			}
		}
	};
	
	private OnRefreshListener onRefresh = new OnRefreshListener(){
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
	
	public PhotoStandard(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public PhotoStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public PhotoStandard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	private void init() {
		setBuildType(VariableListView.GRID);
		setNumColumns(4);
		int padding = Util.dipToPx(context, 8);
		setSpacing(padding);
		// Top and bottom get half the spacing, by integer division, so a spacing of 21 pixels
		// gives 10.
		setPadding(padding, padding/2, 0, padding/2);
		setOnRefreshListener(onRefresh);
		setOnGetViewListener(onGetView);
		setItemHeight(-2);
	}
	
	/**
	 * A null argument keeps the current list and only refreshes the count.
	 */
	public void setData(ArrayList<HashMap<String, Object>> new_data) {
		if (new_data != null)
			data = new_data;
		setCount(data.size());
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
	
	class AsyncLoadMore extends AsyncTask {
		@Override
		public void doTask() {
		}
		@Override
		public void onDone() {
			reset();
		}
	}
}
