/*
 * Lays out every board as a grid of col icons per row and row rows per page, with the pages set
 * side by side in the activity's nav_scroller. An IndicatorView follows the current page. The
 * context must be an Activity whose layout contains both indicator and nav_scroller, and cells
 * beyond the last board are filled with blank placeholder icons.
 */
package com.sylatro.android.pages.index;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.IconView;
import com.sylatro.android.views.IndicatorView;

import org.videolan.vlc.R;

/**
 * nxn 底部导航
 * 使用滚动控件
 */
public class NAV_NXN {
	
	public IconView[] 		navs 	= null;
	public LinearLayout 	wrap 	= null;
	
	private int row = 0;
	private int col = 0;
	
	private int scrollIndex = 0;
	
	private Context context = null;
	
	private IndicatorView indicator = null;
	private HorizontalScrollView scroller = null;
	
	public NAV_NXN(Context context, LinearLayout wrap, int row, int col) {
		
		this.row = row;
		this.col = col;
		this.wrap = wrap;
		this.context = context;
		
		this.indicator = (IndicatorView) ((Activity) context).findViewById(R.id.indicator);
		this.navs = new IconView[M4App.boards.size()];
		
		// With 10 boards and a 2×4 grid, ceil(10/8) gives 2 pages. A single page hides the
		// indicator.
		final int page = (int) Math.ceil((double) M4App.boards.size() / (row * col));
		if(page == 1)
			indicator.setVisibility(View.INVISIBLE);
		indicator.setTotal(page);
		
		// Every page gets all of its rows, so the grid holds page*row*col cells. In the 10-board
		// example that is 16 cells, leaving 6 placeholders.
		final LinearLayout[] rows = new LinearLayout[page * row];
		final LinearLayout[] pages = new LinearLayout[page];
		
		// 添加page自适应高度
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < pages.length; i++) {
			
			pages[i] = new LinearLayout(context.getApplicationContext());
			pages[i].setOrientation(LinearLayout.VERTICAL);
			wrap.addView(pages[i], lp);
		}
		
		// 添加行
		for (int i = 0; i < rows.length; i++) {
			
			rows[i] = new LinearLayout(context.getApplicationContext());
			rows[i].setOrientation(LinearLayout.HORIZONTAL);
		}
		
		// ni moves to the next row after every col cells. Placeholders are added to the row but
		// are not kept in navs.
		for (int i = 0, ni= 0; i < rows.length * col; i++) {
			
			if(i == 0)
				;
			else if(i % col == 0)
				ni++;
			
			if(i < this.navs.length)
				this.navs[i] = newNav(i, rows[ni]);
			else
				newNav(-1, rows[ni]);
		}
		
		// 将行加入页
		for (int i = 0, pi = 0; i < rows.length; i++) {
			
			if(i == 0)
				;
			else if(i % row == 0)
				pi ++;
			
			pages[pi].addView(rows[i], lp);
		}
		
		this.scroller = (HorizontalScrollView) ((Activity) context).findViewById(R.id.nav_scroller);
		this.scroller.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent me) {
				
				if(me.getAction() == MotionEvent.ACTION_UP) {
					
					int sx = scroller.getScrollX();
					int width = scroller.getWidth();
					
					// With a width of 400 and scrollIndex 0, a release past sx 200 moves to page
					// 1. Going back needs sx at or below half a page before the current page's
					// start, and the index stays between 0 and page-1.
					if(sx <= scrollIndex * width - width / 2 && scrollIndex > 0)
						scrollIndex --;
					if(sx > scrollIndex * width + width / 2 && scrollIndex < page - 1)
						scrollIndex ++;
					
					scroller.smoothScrollTo(scrollIndex * width, 0);
					indicator.setIndex(scrollIndex);
					
				} else
					return false;
				return true;
			}
		});
	}
	
	public IconView newNav(int i, LinearLayout nav_wrap) {
		
		IconView nav = new IconView(context.getApplicationContext());
		// Each cell starts at screen width / col minus 3 px, with weight 1 sharing out any
		// leftover width.
		int navWidth = DeviceInfo.getScreenWidth(context.getApplicationContext()) / col - 3;
		int navMargin = DeviceInfo.conversePX(context, 9);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(navWidth, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
		// 上下间距
		lp.setMargins(0, navMargin, 0, navMargin);
		nav_wrap.addView(nav, lp);
		
		// 应用图标大小
		int icon_size = DeviceInfo.conversePX(context.getApplicationContext(), 57);
		// 应用title间隔
		int icon_title_padding = DeviceInfo.conversePX(context.getApplicationContext(), 5);
		nav.getIcon().setAdjustViewBounds(true);
		nav.setIconSize(icon_size);
		nav.getTitle().setPadding(icon_title_padding, icon_title_padding, icon_title_padding, icon_title_padding);
		nav.getTitle().setEllipsize(TextUtils.TruncateAt.END);
		nav.setTitleColor(context.getResources().getColor(R.color.nav_title));
		// i为-1时为占位
		if(i > -1) {
			nav.setId(i);
			nav.setTitle((String)M4App.boards.get(i).get("title"));
		} else
			nav.getIcon().setBackgroundColor(0x00000000);
		return nav;
	}
}
