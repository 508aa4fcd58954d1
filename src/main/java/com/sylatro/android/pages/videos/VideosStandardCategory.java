/*
 * Shows the categories of one M4View as rows in a VariableListView. The constructor sets the row
 * count to the number of categories and installs the listeners; the list then calls onGetView for
 * each row it builds. Each row is a StandardItemView filled with its category's title, description
 * and icon. A click opens ContentListActivity with the view index and the clicked position as the
 * category index.
 */
package com.sylatro.android.pages.videos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.sylatro.android.activities.ContentListActivity;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

public class VideosStandardCategory
{
	/**
	 * Copied from view.viewIndex in the constructor and sent unchanged with every click.
	 */
	protected int viewIndex = -1;
	protected Context context = null;
	protected VariableListView list = null;
	protected M4View view = null;

	AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			int first = list.getFirstVisiblePosition() - 1;
			int last = list.getLastVisiblePosition() + 1;
			for (int i = 0; i < view.cates.size(); i++)
			{
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent){}
	};
	
	AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id)
		{
			// The row position is used directly as the category index, so rows must stay in the
			// same order as view.cates.
			int cateIndex = position;
			Intent i = new Intent(context,ContentListActivity.class);
			Bundle b = new Bundle();
			b.putInt("viewIndex", viewIndex);
			b.putInt("cateIndex", cateIndex);
			i.putExtras(b);
			context.startActivity(i);
		}
	};
	
	VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener()
	{
		@Override
		public void onGetView(int index, View v, VariableListView parent)
		{
			// A new item is built on each call and added to the container v that the list passes
			// in.
			StandardItemView item = new StandardItemView(context.getApplicationContext());
			item.setSpacing(22);
			item.setItemHeight(158);
			item.setIconSize(210, 158);
			item.setTitle(view.cates.get(index).title);
			item.setDesc(view.cates.get(index).description);
			// The icon is requested only while the list is not being touched, so a row built
			// during a touch scroll gets no icon from this call.
			if (!parent.isTouching())
			{
				item.icon.loadImg(view.cates.get(index).icon, 210, 158);
			}
			item.title.setMaxLines(2);
			((ViewGroup)v).addView(item);
		}
	};

	public VideosStandardCategory(Context context, M4View view, VariableListView list)
	{
		this.view = view;
		this.list = list;
		this.context = context;
		this.viewIndex = view.viewIndex;
		// Must run before the listeners fire, since onGetView indexes view.cates by row and the
		// count bounds those indexes.
		this.list.setCount(view.cates.size());
		this.list.setOnGetViewListener(onGetView);
		this.list.setOnItemClickListener(onClick);
		this.list.setOnItemSelectedListener(onSelected);
		this.list.setItemHeight(DeviceInfo.conversePX(context.getApplicationContext(), 79));
	}
}
