/*
 * Builds the bottom navigation from M4App.boards, with one IconView per board. The first four
 * icons go into the bar, and a fifth joins them only when there are exactly five. With more than
 * five, a "more" button toggles a PopupWindow that holds every board from index 4 on. The popup
 * places three icons per row and three rows per page, sets the pages side by side in a horizontal
 * scroller, and snaps to a page when the finger lifts. setCanPop gates the toggle, and showPop
 * lifts the popup above the bar.
 */
package com.sylatro.android.pages.index;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.example.android.bitmapfun.util.ImageResizer;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.IconView;

import org.videolan.vlc.R;

/**
 * 1x5 底部导航
 */
public class NAV_1X5 {

	// 导航图标
	public IconView[] 		navs = null;
	// 底部导航
	public LinearLayout 	wrap = null;
	// 查看更多按钮
	public IconView 		more = null;
	// 弹窗当前页
	public int 				scrollIndex = 0;
	
	protected Context context = null;
	
	// 弹窗动作
	private boolean canPop = true;
	// 更多功能弹窗
	private PopupWindow pop = null;
	
	public NAV_1X5(final Context context, LinearLayout nav_wrap) {
		
		wrap = nav_wrap;
		this.context = context;
		// Sized to every board, but only indexes 0 to 3 (or 0 to 4 with exactly five boards) reach
		// the bar; with more than five, indexes 4 and up are placed in the popup below.
		this.navs = new IconView[M4App.boards.size()];
		
		LinearLayout.LayoutParams lp = null;
		
		for (int i = 0; i < this.navs.length; i++) {
			
			this.navs[i] = newNav(i);
			
			if(i < 4)
				wrap.addView(this.navs[i]);
		}
		// 恰好5个时直接显示第5个
		if(M4App.boards.size() == 5)
			wrap.addView(this.navs[4]);
		
		if(M4App.boards.size() > 5) {
			
			// 更多功能按钮
			this.more = newNav(-1);
			this.more.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					
					// pop is created later in this same branch, so it is already set when a click
					// can arrive; canPop, set through setCanPop, blocks both opening and closing.
					if(canPop)
						if(pop.isShowing())
							hidePop();
						else
							showPop();
				}
			});
			wrap.addView(this.more);
			
			// popup padding
			int padding = Util.dipToPx(context, 30);
			
			// 绘制更多功能窗口
			final HorizontalScrollView popContent = new HorizontalScrollView(context.getApplicationContext());
			final LinearLayout scrollContent = new LinearLayout(context.getApplicationContext());
			LinearLayout content = new LinearLayout(context.getApplicationContext());
			
			Bitmap bg = ImageResizer.decodeSampledBitmapFromResource(content.getResources(), org.videolan.vlc.R.drawable.nav_1x5_more, 590, 600, ImageResizer.getImageCache());
			BitmapDrawable bgDraw = new BitmapDrawable(bg);
			content.setBackgroundDrawable(bgDraw);
			content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			content.addView(popContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			content.setPadding(padding, padding, padding, padding);
			popContent.addView(scrollContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			popContent.setHorizontalScrollBarEnabled(false);
			popContent.setHorizontalFadingEdgeEnabled(false);
			scrollContent.setGravity(Gravity.CENTER_HORIZONTAL);
			scrollContent.setOrientation(LinearLayout.HORIZONTAL);
			
			// 初始化浮窗
			pop = new PopupWindow(content, Util.dipToPx(context, 566), Util.dipToPx(context, 690));
					
			// 弹窗内的行数
			final int row = (int) Math.ceil((M4App.boards.size() - 4) / 3.0);
			
			// 弹窗内有几页分页
			final int page = (int) Math.ceil(row / 3.0);
			
			// 内部尺寸
			final int popVWidth = pop.getWidth() - padding * 2;
			final int popVHeight = pop.getHeight() - padding * 2;
			
			// 新建页
			final LinearLayout[] pages = new LinearLayout[page];
			
			int i = 0;
			// 增加纵向页
			for (i = 0; i < pages.length; i++) {
				
				pages[i] = new LinearLayout(context.getApplicationContext());
				pages[i].setOrientation(LinearLayout.VERTICAL);
				pages[i].setGravity(Gravity.CENTER_HORIZONTAL);
				
				scrollContent.addView(pages[i]);
			}
			
			// 新建行
			final LinearLayout[] rows = new LinearLayout[row];
			
			// Each row spans the full inner width and one third of the inner height, so three rows
			// fill one page.
			lp = new LinearLayout.LayoutParams(popVWidth, popVHeight / 3);
			
			int indx = 0;
			// indx moves on every third row, so rows 0 to 2 land on page 0 and rows 3 to 5 on page
			// 1.
			for (i = 0; i < rows.length; i++) {
				
				if(i == 0)
					;
				else if(i % 3 == 0)
					indx++;
				
				rows[i] = new LinearLayout(context.getApplicationContext());
				rows[i].setOrientation(LinearLayout.HORIZONTAL);
				rows[i].setGravity(Gravity.CENTER_VERTICAL);
				pages[indx].addView(rows[i], lp);
			}
			
			// 应用间隔
			int navMargin = Util.dipToPx(context, 20);
			lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			lp.setMargins(navMargin, navMargin, navMargin, navMargin);
			
			indx = 0;
			// i walks board indexes from 4 to the last cell of the last row. indx moves on when i
			// % 3 == 1 (7, 10, 13 and so on), so boards 4 to 6 share row 0. Cells past the last
			// board get an empty View, which keeps three equally weighted cells in each row.
			for (i = 4; i < rows.length * 3 + 4; i++) {
				
				if(i == 4)
					;
				else if(i % 3 == 1)
					indx++;
				
				View nav = null;
				
				// 如果超过数量，填充占位view
				if(i < this.navs.length)
					nav = this.navs[i];
				else
					nav = new View(context);
				
				nav.setLayoutParams(lp);
				rows[indx].addView(nav);
			}
			
			// 给滚动条注册事件
			popContent.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent me) {
					// Only a finger-up is consumed. Every other action returns false so the
					// scroller still drags normally.
					if(me.getAction() == MotionEvent.ACTION_UP) {
						
						int sx = v.getScrollX();
						int width = popContent.getWidth();
						
						// With a width of 500 and scrollIndex 0, a release at sx 250 or beyond
						// moves to index 1, and a release short of that stays. Going back needs sx
						// below the midpoint of the current page's right half.
						if(sx < (scrollIndex + 1) * width - width / 2 && scrollIndex > 0)
							scrollIndex --;
						if(sx >= (scrollIndex + 1) * width - width / 2 && scrollIndex < page)
							scrollIndex ++;
						
						popContent.smoothScrollTo(scrollIndex * width, 0);
						
					} else
						return false;
					return true;
				}
			});
		}
	}
	
	public void hidePop() {
		
		if(pop != null && pop.isShowing())
			pop.dismiss();
	}
	
	public void showPop() {
		
		if(pop != null && !pop.isShowing()) {
			
			// Half of the leftover screen width centres the popup. The negative y offset, the bar
			// height plus the popup height, lifts it from below the bar to above it.
			int offset = (Util.getScreenWidth(context) - pop.getWidth()) / 2;
			pop.showAsDropDown(wrap, offset, -(wrap.getLayoutParams().height + pop.getHeight()));			
		}
	}
	
	public void setCanPop(boolean can) {
		
		canPop = can;
	}
	
	/**
	 * i is -1 for the more button. Popup icons (i above 3 with more than five boards) get twice
	 * the base size of 80, and the result is scaled by Util.baseXhdpiPx. Only bar slots (i below
	 * 5) get equal-weight params here; popup icons get theirs in the constructor.
	 */
	public IconView newNav(int i) {
		
		IconView nav = new IconView(context);
		// 计算应用大小
		int width = 80;
		if(M4App.boards.size() > 5 && i > 3)
			width = 160;
		width = Util.baseXhdpiPx(context, width);
		// 底部栏图标等分宽度
		if(i < 5)
			nav.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		
		nav.setId(i);
		
		nav.setIconSize(width);
		nav.setTitleSize(12);
		nav.setTitleColor(Color.parseColor(M4App.getBoardNameColor()));
		
		// When titles are shown, the more button drops its icon background and uses the more_nav
		// string, and a board icon takes the board's "title".
		if(!M4App.isShowBoardName())
			nav.getTitle().setVisibility(View.GONE);
		else
			if(i < 0) {
				nav.getIcon().setBackgroundDrawable(null);
				nav.setTitle(context.getString(R.string.more_nav));
			} else
				if(i < M4App.boards.size())
					nav.setTitle((String)M4App.boards.get(i).get("title"));
		
		return nav;
	}
}
