/*
 * Fills a list with one row per category of a view. Each row is built when the list asks for it
 * and shows the category's title, description and icon. Tapping a row opens ContentListActivity
 * for that category.
 */
package com.sylatro.android.pages.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sylatro.android.activities.ContentListActivity;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4Category;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

public class NewsStandardCategory {
	protected int viewIndex = -1;
	protected Context context = null;
	protected VariableListView list = null;
	protected M4View view = null;

	AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
			int start = list.getFirstVisiblePosition() - 1;
			int end = list.getLastVisiblePosition() + 1;

			for (int i = 0; i < view.cates.size(); i++) {}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * The tapped position is used directly as the category index, so row order must match the
	 * order of view.cates.
	 */
	AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int pos, long id) {
			Intent i = new Intent(context, ContentListActivity.class);
			Bundle b = new Bundle();
			b.putInt("viewIndex", viewIndex);
			b.putInt("cateIndex", pos);
			i.putExtras(b);
			context.startActivity(i);
		}
	};

	VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener() {
		@Override
		public void onGetView(int pos, View v, VariableListView parent) {
			// Each call builds a fresh row and adds it to the container the list supplies; its 71
			// height matches the value given to list.setItemHeight.
			StandardItemView item = new StandardItemView(context.getApplicationContext());
			item.setSpacing(11);
			item.setItemHeight(71);

			item.setTitle(view.cates.get(pos).title);
			item.setDesc(view.cates.get(pos).description);
			item.icon.loadImg(view.cates.get(pos).icon, 140, 140);

			((ViewGroup) v).addView(item);
		}
	};

	/**
	 * The row count is taken once from view.cates; categories added later are not shown until a
	 * new instance sets the count again.
	 */
	public NewsStandardCategory(Context context, M4View view, VariableListView list) {
		this.context = context;
		this.view = view;
		this.list = list;
		viewIndex = view.viewIndex;
		this.list.setCount(view.cates.size());
		this.list.setOnGetViewListener(onGetView);
		this.list.setOnItemClickListener(onClick);
		this.list.setOnItemSelectedListener(onSelected);
		this.list.setItemHeight(DeviceInfo.conversePX(context.getApplicationContext(), 71));
	}
}
