/*
 * Binds a VariableListView to the categories of one M4View. The constructor sizes the list to the
 * number of categories and registers the three listener fields. onGetView builds one
 * StandardItemView per row from that category's title, description and icon. A click opens
 * ContentListActivity with the view index and the clicked category index.
 */
package com.sylatro.android.pages.audios;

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

import org.videolan.vlc.R;

public class AudiosStandardCategory {
	// 当前是第几个View
	protected int viewIndex = -1;
	// 当前的Context
	protected Context context = null;
	// 显示的列表View
	protected VariableListView list = null;
	// 当前的View
	protected M4View view = null;
	// Items对象
	protected StandardItemView items[] = null;
	
	public AudiosStandardCategory(Context ctx, M4View v, VariableListView l) {
		this.view = v;
		this.context = ctx;
		this.list = l;
		// Kept apart from view so the click handler can send it in the Intent.
		this.viewIndex = v.viewIndex;
		this.list.setCount(v.cates.size());
		// Instance field initializers run before this constructor body, so the three listener
		// fields are already set when they are registered here.
		this.list.setOnGetViewListener(this.onGetView);
		this.list.setOnItemClickListener(this.onClick);
		this.list.setOnItemSelectedListener(this.onSelected);
		this.list.setDividerHeight(1);
		// The 55 passes through DeviceInfo.conversePX before it becomes the row height, so the
		// height scales with the device.
		this.list.setItemHeight(DeviceInfo.conversePX(ctx.getApplicationContext(), 55));
	}
	/**
	 * 选中项改变时， 计算当前可见部分前后各多一项的范围
	 */
    AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// 当前Item可显示部分的范围
			int start = list.getFirstVisiblePosition() - 1;
			int end = list.getLastVisiblePosition() + 1;
			for (int i = 0; i < AudiosStandardCategory.this.view.cates.size(); i++) {
			}
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	/**
	 * 点击分类， 打开该分类的内容列表
	 */
    AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int cateIndex, long id) {
			// The row position doubles as the category index, because the list was sized from
			// view.cates.size() and each row reads cates.get(position).
			Intent i = new Intent(AudiosStandardCategory.this.context, ContentListActivity.class);
			Bundle b = new Bundle();
			b.putInt("viewIndex", AudiosStandardCategory.this.viewIndex);
			b.putInt("cateIndex", cateIndex);
			i.putExtras(b);
			AudiosStandardCategory.this.context.startActivity(i);
		}
    };
	/**
	 * 在创建分类列表的时候， 加载列表的子视图
	 */
    VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener(){
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			// A new item is built and appended to v on every call; nothing is reused from an
			// earlier call.
			StandardItemView item = new StandardItemView(AudiosStandardCategory.this.context.getApplicationContext());
			item.setItemHeight(110);
			item.setIconSize(122, 110);
			int pl = 9, pr = 3;
			// The icon gets a left padding of 9 and padding of 3 on the other sides, each
			// converted for the device.
			int leftPadding = DeviceInfo.conversePX(context, pl);
			int padding = DeviceInfo.conversePX(context, pr);
			item.icon.setPadding(leftPadding, padding, padding, padding);
			item.icon.setBackgroundResource(R.drawable.audio_standard_cate_bg);
			// 设置标题
			item.setTitle(view.cates.get(position).title);
			item.setDesc(AudiosStandardCategory.this.view.cates.get(position).description);
			item.desc.setSingleLine(true);
			// While the list is being touched only the text is filled in and the icon is left
			// unloaded.
			if (!parent.isTouching()) {
				// 设置图标
				item.icon.loadImg(AudiosStandardCategory.this.view.cates.get(position).icon, 100, 100);
			}
			((ViewGroup)v).addView(item);
		}
    };
}
