/*
 * Shows categories as a pull-to-refresh grid of three columns. setData supplies a list of maps,
 * and the list's size becomes the cell count. The onGetView callback fills each cell with an icon,
 * a title and a count badge taken from the map at that position. init wires the grid layout and
 * both callbacks in every constructor. A pull up runs an AsyncLoadMore task and a pull down runs
 * an AsyncUpdate task, and each calls reset() in onDone; any other pull state calls reset() at
 * once.
 */
package com.sylatro.android.pages.photo.displays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.views.IconView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

@SuppressWarnings("unused")
public class CategoryStandard extends VariableListView {
	private Context contxt = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	
	private OnGetViewListener onGetView = new OnGetViewListener() {
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			// Positions past the end of data leave the cell empty, and so does a null map.
			if (position < data.size()) {
				HashMap<String, Object> item = data.get(position);
				if (item == null)
					return;
				
				int icon_size = Util.widthDipToPx(context, 200);
				int icon_margin = Util.widthDipToPx(context, 20);
				
				IconView item_view = new IconView(context);
				item_view.setIconSize(icon_size);
				item_view.getIcon().setPadding(icon_margin, icon_margin, icon_margin, icon_margin);
				item_view.getIcon().setBackgroundResource(R.drawable.photos_standard_cate_bg);
				
				// Each map must hold a String under picture and title. uri is joined with
				// _picture, so a missing uri gives the text null_picture.
				item_view.setIcon(item.get("uri")+"_picture", (String) item.get("picture"));
				item_view.setTitleColor("#000000");
				item_view.setTitle((String) item.get("title"));
				
				((ViewGroup) v).addView(item_view);
				
				// node_counts must be an Integer, because the unboxing cast fails on a missing
				// entry. Counts above 99 are capped in the text: 150 shows 99+, while 42 shows 42.
				int nodeCount = (Integer) item.get("node_counts");
				String nodeCountText = (nodeCount>99)?"99+":""+nodeCount;
				
				BadgeView badge = new BadgeView(context, item_view.getIcon());
				badge.setText(nodeCountText);
				badge.setGravity(Gravity.CENTER);
				badge.setWidth(Util.widthDipToPx(context, 60));
				badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
				badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
				badge.setBadgeBackgroundColor(context.getResources().getColor(R.color.photo_badge_bg));
				badge.setBadgeMargin(Util.widthDipToPx(context, 25));
				badge.show();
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
		int padding = Util.dipToPx(context, 10);
		setBuildType(VariableListView.GRID);
		setNumColumns(3);
		setSpacing(padding);
		// Only the left and top edges get padding; the right and bottom edges get none.
		setPadding(padding, Util.dipToPx(context, 18), 0, 0);
		setOnRefreshListener(onRefresh);
		setOnGetViewListener(onGetView);
		setItemHeight(-2);
	}
	
	/**
	 * A null argument keeps the current list but still resets the count. A non-null list is kept
	 * by reference, not copied.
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
