/*
 * Turns a supplied VariableListView into a three-column grid of the view's categories, with one
 * cell per entry in view.cates. onGetView builds each cell from the category at that position: an
 * icon, a title and a badge with its node count. A tap starts ContentListActivity, passing the
 * view index and using the tapped position as the category index.
 */
package com.sylatro.android.pages.photos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sylatro.android.activities.ContentListActivity;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4Category;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.IconView;
import com.sylatro.android.views.VariableListView;

import org.videolan.vlc.R;

@SuppressWarnings("unused")
public class PhotosStandardCategory {
	protected int viewIndex = -1;
	
	protected Context context = null;
	protected LayoutInflater inflater = null;
	protected VariableListView list = null;
	protected M4View view = null;
	
	VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener() {
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			// There is no bounds check here. The cell count is set to view.cates.size() in the
			// constructor, so each position must stay a valid index into cates.
			int icon_size = DeviceInfo.conversePX(context.getApplicationContext(), 100);
			int icon_margin = DeviceInfo.conversePX(context.getApplicationContext(), 10);
			
			IconView item = new IconView(context.getApplicationContext());
			item.setIconSize(icon_size);
			item.getIcon().setPadding(icon_margin, icon_margin, icon_margin, icon_margin);
			item.setIcon(view.cates.get(position).uri+"_icon", view.cates.get(position).icon);
			item.setTitle(view.cates.get(position).title);
			
			((ViewGroup) v).addView(item);
			
			// More than 99 nodes shows 99+, so 120 nodes gives 99+ while 7 gives 7.
			String nodeCountText = (view.cates.get(position).nodes.size()>99)?"99+":""+view.cates.get(position).nodes.size();
			
			BadgeView badge = new BadgeView(context, item.getIcon());
			badge.setText(nodeCountText);
			badge.setWidth(DeviceInfo.conversePX(context, 30));
			badge.setGravity(Gravity.CENTER);
			badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			badge.setBadgeBackgroundColor(context.getResources().getColor(R.color.photo_badge_bg));
			badge.setBadgeMargin(DeviceInfo.conversePX(context, 12));
			badge.show();
		}
	};
	
	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			Intent intent = new Intent(context, ContentListActivity.class);
			Bundle bundle = new Bundle(); 
			bundle.putInt("viewIndex", viewIndex);
			// The grid position is used directly as the category index. This holds because the
			// cells follow the order of view.cates.
			bundle.putInt("cateIndex", position);
			
			intent.putExtras(bundle);
			context.startActivity(intent);
		}
	};
	
	public PhotosStandardCategory(Context context, M4View view, VariableListView list) {
		this.view = view;
		this.list = list;
		this.context = context;
		this.viewIndex = view.viewIndex;

		int padding = DeviceInfo.conversePX(context, 5);
		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The count comes from the categories present at construction; later changes to cates are
		// not picked up here.
		this.list.setCount(view.cates.size());
		this.list.setBuildType(VariableListView.GRID);
		this.list.setNumColumns(3);
		this.list.setSpacing(padding);
		// Left and right padding match the spacing, the top uses a separate value, and the bottom
		// gets none.
		this.list.setPadding(padding, DeviceInfo.conversePX(context, 9), padding, 0);
		this.list.setOnGetViewListener(onGetView);
		this.list.setOnItemClickListener(onItemClick);
	}
}
