/*
 * Renders a count-driven list or grid of inflated item layouts, with a pull-down refresh header
 * and a pull-up load footer. setCount installs the inner ListAdapter on its first call. That
 * adapter builds each row through getListItem, or through getGridItem, which packs columnNum items
 * into one horizontal row, so ListView positions are row indexes that several overrides convert
 * back to item indexes. Touch handling works in two steps: onInterceptTouchEvent claims downward
 * drags that start at the top, and onTouchEvent turns them into a scroll offset and State changes.
 * On release, a bounce animation and ListAnimationListener report the refresh to
 * OnRefreshListener. setBuildType(GRID) must precede setNumColumns, and layout options should be
 * set before setCount builds rows.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import org.videolan.vlc.R;

/**
 * 变形体ListView : List/Grid
 * 功能 :
 *   1.支持 List / Grid 两种布局
 *   2.封装下拉刷新/上拉加载更多
 */
public class VariableListView extends ListView implements AdapterView.OnItemSelectedListener {

	/** Loading Header */
	protected LinearLayout headerContainer = null;
	/**
	 * The inner part whose visibility setState toggles; headerContainer itself stays in the list
	 * as a header view.
	 */
	protected RelativeLayout header = null;
	protected ProgressBar headerSpinner = null;
	protected ImageView headerIcon = null;
	
	/** Loading Footer */
	protected LinearLayout footerContainer = null;
	/**
	 * Toggled like header; it also takes the click that starts a pull-up state.
	 */
	protected RelativeLayout footer = null;
	protected ProgressBar footerSpinner = null;
	protected ImageView footerIcon = null;
	
	/** 通过负的上边距隐藏 Header */
	protected boolean isHideTop = true;
	
	/** 触摸拉动标志 */
	protected boolean isTouching = false;
	
	/** 布局选项 */
	public static final int LIST = 0;
	public static final int GRID = 1;
	
	/**
	 * Gesture direction, decided once per touch on the first move and reset to SCROLL_NONE on
	 * down, up and cancel.
	 */
	public static final int SCROLL_NONE = 10;
	public static final int SCROLL_VERTICAL = 11;
	public static final int SCROLL_HORIZONTAL = 12;
	/** 属性 */
	protected Context context = null;
	protected BaseAdapter adapter = null;
	protected OnRefreshListener onRefresh = null;
	protected OnGetViewListener onGetView = null;
	protected AdapterView.OnItemClickListener onClick = null;
	protected AdapterView.OnItemSelectedListener onSelected = null;
	protected LayoutInflater inflater = null;
	/**
	 * Current refresh phase; setState also updates header and footer visibility from it.
	 */
	protected State state = State.PULL_TO_REFRESH;
	/**
	 * Which end is refreshing; setState reads it, so it has to be set before setState is called.
	 */
	protected PullState pullState = PullState.NONE;

	/**
	 * -1 equals MATCH_PARENT when passed to LayoutParams, so items fill their parent until a size
	 * is set.
	 */
	protected int itemWidth = -1;//每项的宽度
	protected int itemHeight = -1;//每项的高度
	/**
	 * Number of data items, not rows; in GRID, ListAdapter divides it by columnNum.
	 */
	protected int listCount = 0;// item 项的数量
	protected int buildType = LIST;// 布局选项
	protected int itemViewResource = -1;// layout id
	protected int columnNum = 1;// 列数(only for GRID )
	protected int vSpacing = 0;// 垂直方向间距(only for GRID )
	protected int hSpacing = 0;// 水平方向间距(only for GRID )
	protected int paddingTop = 0;// Padding Top
	protected int paddingLeft = 0;// Padding Left
	protected int paddingRight = 0;// Padding Right
	protected int paddingBottom = 0;// Padding Bottom
	/**
	 * Current pull offset in pixels, applied as a negative vertical scroll by setPullPadding.
	 */
	protected int pullPadding = 0;//拉动部分距离
	protected int scrollDirection = SCROLL_NONE; //滚动方向
	/**
	 * -1 means the current touch did not start at the top, so it cannot pull the header.
	 */
	protected float initialY = -1;//记录滚动开始Y值
	protected float preiousY = -1;
	protected float preiousX = -1;
	protected boolean scrollbarEnabled = false;
	protected boolean lockScrollWhileRefreshing = true;//刷新的时候是否锁定滚动
	protected boolean hasReset = true;
	/**
	 * Both flags are already true once init adds its own header and footer, so setPadding then
	 * only stores values and ListAdapter applies them to each row.
	 */
	protected boolean hasHeader = false;
	protected boolean hasFooter = false;

	/** 常量 */
	private static final float PULL_RESISTANCE = 0.35f;
	/**
	 * Tension for the DecelerateInterpolator of the release bounce; values above 1 slow the end of
	 * the motion more.
	 */
	private static final float BOUNCE_DECELERATE_TENSION = 1.4f;

	/*
	 * 三种状态
	 */
	public static enum State {
		/**
		 * Pull-down moves PULL_TO_REFRESH to RELEASE_TO_REFRESH past the header height, and
		 * release then moves it to REFRESHING.
		 */
		PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
	}

	public static enum PullState {
		NONE, 
		PULL_UP, 
		PULL_DOWN
	};
	
	/**
	 * 新建 VariableListView
	 */
	public VariableListView(Context context) {
		super(context);
		this.context = context;

		init();
	}

	/**
	 * 根据属性获取参数, 新建 VariableListView
	 */
	public VariableListView(Context context, AttributeSet as) {
		super(context, as);
		this.context = context;
		
		init();
	}

	public VariableListView(Context context, AttributeSet as, int style) {
		super(context, as, style);
		this.context = context;
		
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init() {

		// Removes dividers, cache hint, fading edge length and selector so only the item layouts
		// themselves are drawn.
		setDividerHeight(0);
		setCacheColorHint(Color.TRANSPARENT);
		setFadingEdgeLength(0);

		setOnScrollListener(onScroll);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		setVerticalFadingEdgeEnabled(true);
		setVerticalScrollBarEnabled(false);
		setSelector(android.R.color.transparent);

		// The default item layout must contain LinearLayouts with ids wrap and mask, because
		// getListItem casts both.
		itemViewResource = R.layout.variable_list_view_item;
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// *****************************************
		// Refresh Header
		headerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.variable_list_view_header, null);
		
		// Goes through the overridden addHeaderView, so hasHeader becomes true here.
		addHeaderView(headerContainer, null, false);

		header = (RelativeLayout) headerContainer.findViewById(R.id.header);
		headerSpinner = (ProgressBar) headerContainer.findViewById(R.id.loading);
		headerIcon = (ImageView) headerContainer.findViewById(R.id.pull_refresh_icon);

		// Stays hidden until setState shows it for a pull-down.
		header.setVisibility(View.GONE);

		// *****************************************
		// Refresh Footer
		footerContainer = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.variable_list_view_footer, null);
		
		addFooterView(footerContainer, null, false);

		footer = (RelativeLayout) footerContainer.findViewById(R.id.footer);
		footerSpinner = (ProgressBar) footerContainer.findViewById(R.id.loading);
		footerIcon = (ImageView) footerContainer.findViewById(R.id.push_load_icon);
		
		// Clicking the footer only switches the UI to a pull-up refresh; it does not call
		// onRefresh.
		footer.setOnClickListener(footerClickRefresh);
		footer.setVisibility(View.GONE);
		
		// Runs after the first layout, when the header height is known.
		header.getViewTreeObserver().addOnGlobalLayoutListener(new PTROnHeadGlobalLayoutListener());
		
		// Hides header and footer and their icons and spinners.
		setState(State.PULL_TO_REFRESH);
	}
	
	/*
	 * Hides the header by shifting the list up by the header height (runs once)
	 */
	private class PTROnHeadGlobalLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {

			// Pulls the whole list up by the header height with a negative top margin, so the
			// header sits above the visible area, e.g. an 80 px header gives topMargin -80. The
			// cast requires the parent to supply MarginLayoutParams. The listener removes itself
			// after the first callback, and if the height is 0 at that point, no margin is ever
			// set.
			int initialHeaderHeight = headerContainer.getHeight();
			if (isHideTop && initialHeaderHeight > 0) {
				ViewGroup.MarginLayoutParams mlp = (MarginLayoutParams) getLayoutParams();
				mlp.topMargin = -initialHeaderHeight;
				VariableListView.this.setLayoutParams(mlp);
				requestLayout();
			}
			getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
	}

	/*
	* Getter & Setter.
	*/
	public void setIsHideTop(boolean isHideTop) {		
		// Read only by the first global layout callback, so it takes effect only if set before the
		// first layout.
		this.isHideTop = isHideTop;
	}
	
	public LinearLayout getHeaderContainer() {
		return headerContainer;
	}
	
	public RelativeLayout getHeader() {
		return header;
	}
	
	public LinearLayout getFooterContainer() {
		return footerContainer;
	}
	
	public RelativeLayout getFooter() {
		return footer;
	}
	
	public boolean isTouching() {
		return isTouching;
	}
	
	/**
	 * 设置列表中数量
	 * @param count
	 */
	public void setCount(final int count) {
		// count is the number of items; 0 is allowed and gives an empty list.
		if (count < 0) {
			throw new IllegalArgumentException("The count of list must be set to greater than or equal to 0 .");
		}
		listCount = count;
		// If a custom adapter was set earlier, that adapter is notified instead and ListAdapter is
		// never installed.
		if (adapter == null) {
			setAdapter(new ListAdapter());
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * 获取列表中数量
	 * @return
	 */
	@Override
	public int getCount() {
		// Replaces AdapterView's count, which would include header and footer views, with the item
		// count from setCount.
		return listCount;
	}

	/**
	 * 设置项高度
	 * @param itemHeight
	 */
	public void setItemHeight(final int itemHeight) {
		this.itemHeight = itemHeight;
	}
	
	/**
	 * 获取项高度
	 * @return 高度
	 */
	public int getItemHeight() {
		return itemHeight;
	}
	
	/**
	 * 设置项宽度
	 * @param itemWidth
	 */
	public void setItemWidth(final int itemWidth) {
		this.itemWidth = itemWidth;
	}
	
	/**
	 * 获取项宽度
	 * @return 宽度
	 */
	public int getItemWidth() {
		return itemWidth;
	}
	
	/**
	 * 设置列数(only for GRID)
	 * @param columnNum
	 */
	public void setNumColumns(final int columnNum) {
		// Requires setBuildType(GRID) to have been called first; in LIST, columnNum stays 1.
		if (buildType != GRID) {
			throw new IllegalArgumentException("'columnNum' only can be set when 'buildType' equal to GRID.");
		}
		if (columnNum < 1) {
			throw new IllegalArgumentException("The columnNum of list must be set to greater than or equal to 1 .");
		}
		this.columnNum = columnNum;
	}
	
	/**
	 * 设置水平和垂直方向的间距(only for GRID)
	 * @param spacing
	 */
	public void setSpacing(final int spacing) {
		// The vertical check runs first, so a negative value throws before either field changes.
		setVerticalSpacing(spacing);
		setHorizontalSpacing(spacing);
	}
	
	/**
	 * 设置垂直方面间距(only for GRID)
	 * @param vSpacing
	 */
	public void setVerticalSpacing(final int vSpacing) {
		if (vSpacing < 0) {
			throw new IllegalArgumentException("The vertical spacing must be set to greater than or equal to 0 .");
		}
		this.vSpacing = vSpacing;
	}
	
	/**
	 * 设置水平方面间距(only for GRID)
	 * @param hSpacing
	 */
	public void setHorizontalSpacing(final int hSpacing) {
		if (hSpacing < 0) {
			throw new IllegalArgumentException("The horizontal spacing must be set to greater than or equal to 0 .");
		}
		this.hSpacing = hSpacing;
	}
	
	/**
	 * 获取垂直方向间距
	 * @return
	 */
	public int getVerticalSpacing() {
		return this.vSpacing;
	}
	
	/**
	 * 获取水平方向间距
	 * @return
	 */
	public int getHorizontalSpacing() {
		return this.hSpacing;
	}
	
	/**
	 * 设置适配器
	 * @param adapter 扩展BaseAdapter
	 */
	public void setAdapter(BaseAdapter adapter) {
		// Accepts one adapter per view; a second call, including the automatic one in setCount,
		// throws.
		if (this.adapter != null) {
			throw new IllegalStateException("Adapter can not be repeated.");
		}
		this.adapter = adapter;
		super.setAdapter(adapter);
	}
	
	/**
	 * 设置构建选项
	 * @param buildType 列表构建方式
	 */
	public void setBuildType(final int buildType) {		
		// LIST falls through to GRID, so both store the type and reapply the stored padding; other
		// values throw.
		switch (buildType) {
			case LIST :;
			case GRID : {
				this.buildType =  buildType;
				setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
				break;
			}
			default : {
				throw new UnsupportedOperationException("Not support 'buildType' is set .");
			}
		}
	}
	
	/**
	 * 获取构建选项
	 * @return
	 */
	public int getBuildType() {
		return buildType;
	}
	
	/**
	 * 重写 setPadding 方法
	 * 记录内容的边距；有 header/footer 时由各项自行应用
	 * @param int left
	 * @param int top
	 * @param int right
	 * @param int bottom
	 */
	@Override
	public void setPadding(final int left, final int top, final int right, final int bottom) {
		// The stored values are always kept. The view's own padding changes only when no header or
		// footer exists; otherwise ListAdapter.getView applies them per row.
		this.paddingTop = top;
		this.paddingLeft = left;
		this.paddingRight = right;
		this.paddingBottom = bottom;
		if (!hasHeader && !hasFooter) {
			super.setPadding(left, top, right, bottom);
		}
	}
	
	/**
	 * 设置每项中显示内容的layout
	 * @param itemViewResource layout id
	 */
	public void setItemViewResource(final int itemViewResource) {
		this.itemViewResource = itemViewResource;
	}
	
	/**
	 * 获取第一个项索引值
	 */
	@Override
	public int getFirstVisiblePosition() {
		// In GRID, the ListView position is a row index, so it is scaled to the row's first item:
		// row 3 with 4 columns gives 12.
		int position = super.getFirstVisiblePosition();
		if (buildType == GRID) {
			position = position * columnNum;
		}
		return position;
	}
	
	/**
	 * 获取最后一个项索引值(GRID 时不超过项数)
	 */
	@Override
	public int getLastVisiblePosition() {
		// In GRID, this gives the last item of the last visible row: row 2 with 3 columns gives
		// (2+1)*3-1 = 8. With 7 items, the clamp lowers it to 6; with 0 items, it returns -1.
		int position = super.getLastVisiblePosition();
		if (getBuildType() == GRID) {
			position = position + 1;
			position = position * columnNum - 1;
		}
		if (position >= getCount()) {
			position = getCount() - 1;
		}
		return position;
	}
	
	/**
	 * 设置构造监听器
	 * @param OnGetViewListener onGetView
	 */
	public void setOnGetViewListener(final OnGetViewListener onGetView) {
		this.onGetView = onGetView;
	}
	
	/**
	 * 设置item selected 事件
	 * @param AdapterView.OnItemSelectedListener onSelected
	 */
	@Override
	public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener onSelected) {
		// This view is registered as the real listener, so onItemSelected can translate row
		// positions before forwarding.
		this.onSelected = onSelected;
		super.setOnItemSelectedListener(this);
	}
	
	/**
	 * 设置item单击事件
	 * @param AdapterView.OnItemClickListener onClick
	 */
	@Override
	public void setOnItemClickListener(final AdapterView.OnItemClickListener onClick) {
		// Only stored; clicks reach it through the OnClickListener that getListItem attaches to
		// each item, with the item index as position.
		this.onClick = onClick;
	}
	
	/**
	 * 添加头部视图并记录存在头部
	 */
	@Override
	public void addHeaderView(final View header) {
		addHeaderView(header, null, false);
	}
	
	/**
	 * 添加头部视图并记录存在头部
	 */
	@Override
	public void addHeaderView(final View header, final Object data, final boolean isSelectable) {
		super.addHeaderView(header, data, isSelectable);
		hasHeader = true;
	}
	
	/**
	 * 移除头部视图
	 */
	@Override
	public boolean removeHeaderView(final View header) {
		boolean success = super.removeHeaderView(header);
		if (getHeaderViewsCount() == 0) {
			hasHeader = false;
		}
		return success;
	}
	
	/**
	 * 添加脚部视图并记录存在脚部
	 */
	@Override
	public void addFooterView(final View footer) {
		addFooterView(footer, null, false);
	}
	
	/**
	 * 添加脚部视图并记录存在脚部
	 */
	@Override
	public void addFooterView(final View footer, final Object data,
			final boolean isSelectable) {
		super.addFooterView(footer, data, isSelectable);
		hasFooter = true;
	}
	
	/**
	 * 移除脚部视图
	 */
	@Override
	public boolean removeFooterView(final View footer) {
		boolean success = super.removeFooterView(footer);
		if (getFooterViewsCount() == 0) {
			hasFooter = false;
		}
		return success;
	}
	
	/**
	 * 选择项时执行
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view,
			int position, long id) {
		// In GRID, the selected row is forwarded once per column, with item indexes and ids: row 2
		// with 3 columns reports 6, 7 and 8, all with the row view.
		if (onSelected != null) {
			if (buildType == GRID) {
				position = position * columnNum;
				id = position;
			}
			onSelected.onItemSelected(parent, view, position, id);
			if (buildType == GRID) {
				for (int i = 1; i < columnNum; i++) {
					onSelected.onItemSelected(parent, view, position + i, id + i);
				}
			}
		}
	}
	
	/**
	 * 无选择项时执行
	 */
	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		if (onSelected != null) {
			onSelected.onNothingSelected(parent);
		}
	}
	
	/**
	 * ListView数据填充项
	 * @param int position
	 * @return View item
	 */
	private View getListItem(final int position) {
		// Inflates a new view on every call; no view is recycled.
		View item = inflater.inflate(itemViewResource, null, false);
		
		final int pos = position;
		final LinearLayout wrap = (LinearLayout) item.findViewById(R.id.wrap);
		final LinearLayout mask = (LinearLayout) item.findViewById(R.id.mask);
		// 交由监听器实现对项内容添加处理
		if (onGetView != null) {
			// The listener fills the wrap container before the fixed size is applied below.
			onGetView.onGetView(position, wrap, this);
		}
		// 适配指定大小
		wrap.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
		mask.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
		// 设置选中状态效果
		item.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent me) {
				// The mask shows while pressed and hides on release or cancel. Returning false
				// lets the click listener still fire.
				switch (me.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						mask.setVisibility(View.VISIBLE);
						break;
					}
					case MotionEvent.ACTION_UP: {
						mask.setVisibility(View.GONE);
						break;
					}
					case MotionEvent.ACTION_CANCEL: {
						mask.setVisibility(View.GONE);
						break;
					}
				}
				return false;
			}
		});
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onClick != null) {
					// pos is the item index, used for both position and id, even in GRID where
					// ListView positions are rows.
					onClick.onItemClick(VariableListView.this, v, pos, pos);
				}
			}
		});
		return item;
	}
	
	/**
	 * GridView数据填充项
	 * @param int position
	 * @return View item
	 */
	private View getGridItem(final int position) {
		LinearLayout row = new LinearLayout(context.getApplicationContext());
		row.setOrientation(LinearLayout.HORIZONTAL);
		// Row r holds items r*columnNum to r*columnNum+columnNum-1. Slots past the count get empty
		// LinearLayouts, so the last row keeps equal column widths: with 7 items and 3 columns,
		// row 2 has one item and two blanks.
		for (int i = 0; i < columnNum; i++) {
			View item = null;
			if (columnNum * position + i < getCount()) {
				item = getListItem(columnNum * position + i);
			} else {
				item = new LinearLayout(context.getApplicationContext());
			}
			// Weight 1 makes the columns share the row width equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth, itemHeight, 1f);
			// Half the spacing goes on each side, so adjacent rows are vSpacing apart; integer
			// division drops odd pixels, e.g. 7 gives 3 + 3.
			lp.topMargin = vSpacing / 2;
			lp.bottomMargin = vSpacing / 2;
			// Inner edges only, so the first and last columns stay flush with the row.
			if (i > 0) {
				lp.leftMargin = hSpacing / 2;
			}
			if (i < columnNum - 1) {
				lp.rightMargin = hSpacing / 2;
			}
			item.setLayoutParams(lp);
			row.addView(item);
		}
		return row;
	}
	
	/**
	 * 设置刷新时是否锁定滚动屏幕
	 * @param lock
	 */
	public void setLockScrollWhileRefreshing(boolean lock) {
		lockScrollWhileRefreshing = lock;
	}
	
	/**
	 * 是否刷新中
	 * @return
	 */
	public boolean isRefreshing() {
		// REFRESHING is entered by release past the threshold, by reaching the list end, or by a
		// footer click.
		return state == State.REFRESHING;
	}
	
	/**
	 * 数据填充监听：处理数据与视图绑定
	 */
	public static class OnGetViewListener {
		/**
		 * Concrete class with a no-op method; callers override onGetView to bind data into the
		 * view for an item index.
		 */
		public void onGetView(final int position, final View view, final VariableListView parent ) {}
	}

	/**
	 * 设置 PullRefresh 监听器
	 * @param onRefresh
	 */
	public void setOnRefreshListener(OnRefreshListener onRefresh) {
		this.onRefresh = onRefresh;
	}

	/**
	 * 内部适配器：按 buildType 生成 List/Grid 项
	 */
	class ListAdapter extends BaseAdapter {
		public ListAdapter() {}
		@Override
		public int getCount() {
			// Rows = ceil(items / columns): 7 items in 3 columns give 3 rows. In LIST, columnNum
			// is 1, so rows equal items.
			return (int) Math.ceil((double) VariableListView.this.getCount() / (double) columnNum);
		}
		@Override
		public Object getItem(int pos) {
			// Both item and id are the row index, not a data item.
			return pos;
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The recycled view argument is ignored; every call builds new views.
			View item = null;
			switch (buildType) {
				case LIST: {
					item = getListItem(position);
					break;
				}
				case GRID: {
					item = getGridItem(position);
					break;
				}
			}
			// With a header or footer present, the stored padding goes on each row's sides and on
			// the top of row 0 only; bottom padding is never applied here.
			int left = 0, top = 0, right = 0, bottom = 0;
			if (hasHeader || hasFooter) {
				left = paddingLeft;
				right = paddingRight;
				if (position == 0) {
					top = paddingTop;
				}
			}
			item.setPadding(left, top, right, bottom);
			// Rows fill the list width and size their height to their content.
			item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			return item;
		}
	}
	
	private OnScrollListener onScroll = new OnScrollListener() {
		// True while the list end stays in view, so loading fires once per arrival rather than on
		// every scroll callback.
		private boolean endShown = false;
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Pull-up loading starts once each time the last entry, headers and footers included,
			// comes into view: the layout that loading causes calls this again at the same end.
			if (visibleItemCount + firstVisibleItem == totalItemCount) {
				// 加载更多
				if (onRefresh != null && !endShown) {
					// pullState is set before setState so the footer spinner shows, and before
					// onRefresh so the listener receives PULL_UP.
					setPullState(PullState.PULL_UP);
					setState(State.REFRESHING);
					onRefresh.onRefresh(pullState);
				}
				endShown = true;
			} else {
				endShown = false;
			}
		}
	};
	
	/**
	 * Shows the footer spinner through setState without notifying onRefresh.
	 */
	View.OnClickListener footerClickRefresh = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setPullState(PullState.PULL_UP);
			setState(State.REFRESHING);
		}
	};
	
	/**
	 * 判断是否在最顶端
	 */
	private boolean isTop() {
		boolean result = false;
		// At the top when the header container's bottom is not above the list's top edge and the
		// first visible position is 0.
		if (headerContainer.getBottom() >= 0) {
			if (getFirstVisiblePosition() <= 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * 判断是否在最底端
	 */
	private boolean isBottom() {
		boolean result = false;
		
		int bottom = getChildAt(getChildCount()- 1).getBottom();
		int height = getHeight();
		if (bottom <= height) {
			if (getLastVisiblePosition() >= getCount() - 1) {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN : {
				// Each new touch starts unarmed; it can pull the header only if it starts while
				// the list is at the top.
				initialY = -1;
				preiousY = event.getY();
				preiousX = event.getX();
				scrollDirection = SCROLL_NONE;
				if (isTop()) {
					initialY = event.getY();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE : {
				// Direction is judged from the first move relative to the down point; a tie counts
				// as horizontal.
				if (scrollDirection == SCROLL_NONE) {
					float dx = Math.abs(preiousX - event.getX());
					float dy = Math.abs(preiousY - event.getY());
					scrollDirection = (dy > dx) ? SCROLL_VERTICAL : SCROLL_HORIZONTAL;
				}
				if (scrollDirection == SCROLL_HORIZONTAL) {
					// Horizontal gestures are not intercepted, so child views keep receiving them.
					return false;
				}
				// A downward drag that started at the top is taken from the children, so
				// onTouchEvent handles the pull.
				if (initialY != -1 && isTop()) {
					float currentY = event.getY();
					float dy = currentY - initialY;
					if (dy > 0) {
						return true;
					}
				}
				break;
			}
		}
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With the lock on, a refresh in progress turns off the pull logic and leaves plain
		// ListView scrolling.
		if (lockScrollWhileRefreshing&& state == State.REFRESHING) {
			return super.onTouchEvent(event);
		}
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				initialY = -1;
				scrollDirection = SCROLL_NONE;
				TranslateAnimation headBounceAnimation = null;
				// The bounce is built only if the list was pulled. Its start offset is measured
				// from where onAnimationStart snaps the list.
				if (pullPadding > 0) {
					// Pulled 120 px with an 80 px header: the list snaps to 80 and animates in
					// from 40 px further down. Pulled 50 px: it snaps to 0 and animates in from
					// 50.
					int animX = pullPadding - header.getHeight();
					if (animX < 0) {
						animX = pullPadding;
					}
					headBounceAnimation = new TranslateAnimation(
							TranslateAnimation.ABSOLUTE,0,
							TranslateAnimation.ABSOLUTE,0,
							TranslateAnimation.ABSOLUTE,animX,
							TranslateAnimation.ABSOLUTE,0);
					headBounceAnimation.setDuration(500);
					headBounceAnimation.setFillEnabled(true);
					headBounceAnimation.setFillAfter(false);
					headBounceAnimation.setFillBefore(true);
					headBounceAnimation.setInterpolator(new DecelerateInterpolator(BOUNCE_DECELERATE_TENSION));
					headBounceAnimation.setAnimationListener(new ListAnimationListener());
				}
				// Release past the threshold starts REFRESHING and consumes the event;
				// ListAnimationListener then calls onRefresh when the bounce ends.
				if (state == State.RELEASE_TO_REFRESH) {
					setState(State.REFRESHING);
					if (headBounceAnimation != null) {
						startAnimation(headBounceAnimation);
					}
					return true;
				}
				if (headBounceAnimation != null) {
					startAnimation(headBounceAnimation);
				}
				// reset only acts when state is REFRESHING, which can occur here only when
				// lockScrollWhileRefreshing is false.
				reset();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Finger moved from y 100 to y 300 gives (300 - 100) * 0.35 = 70 px of pull.
				float diff = (event.getY() - initialY) * PULL_RESISTANCE;
				if (diff > 0 && isTop() && initialY != -1) {
					setPullPadding((int) diff);
					State st = State.PULL_TO_REFRESH;
					PullState pst = PullState.NONE;
					// Pulling beyond the header height arms the refresh; pullState is set before
					// setState because setState reads it to show the header.
					if (pullPadding > header.getHeight()) {
						st = State.RELEASE_TO_REFRESH;
						pst = PullState.PULL_DOWN;
					}
					setPullState(pst);
					setState(st);
					return true;
				}
			}
			default:
				break;
		}	
		return super.onTouchEvent(event);
	}
	
	private void setPullPadding(final int pullPadding) {
		this.pullPadding = pullPadding;
		// A negative scroll moves the content down, exposing space above the first row.
		scrollTo(0, -pullPadding);
	}
	
	/**
	 * 重置
	 */
	public void reset() {
		// Has no effect unless a refresh is in progress; it clears the pull offset and hides
		// header and footer.
		if (state == State.REFRESHING) {
			setPullPadding(0);
			setState(State.PULL_TO_REFRESH);
		}
	}
	
	/**
	 * 设置刷新页面状态
	 */
	private void setUiRefreshing() {
		// Shows a spinner only for the end given by pullState; with NONE, nothing is shown.
		if (pullState == PullState.PULL_DOWN) {
			header.setVisibility(View.VISIBLE);
			headerSpinner.setVisibility(View.VISIBLE);
			headerIcon.setVisibility(View.INVISIBLE);
		}
		if (pullState == PullState.PULL_UP){
			footer.setVisibility(View.VISIBLE);
			footerSpinner.setVisibility(View.VISIBLE);
			footerIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Header/Footer状态切换
	 * @param State state
	 */
	public void setState(final State state) {
		// PULL_TO_REFRESH hides both ends. RELEASE_TO_REFRESH shows the icon, not the spinner, at
		// the end selected by pullState.
		this.state = state;
		switch (state) {
			case PULL_TO_REFRESH: {
				footer.setVisibility(View.GONE);
				footerSpinner.setVisibility(View.INVISIBLE);
				footerIcon.setVisibility(View.INVISIBLE);
				header.setVisibility(View.GONE);
				headerSpinner.setVisibility(View.INVISIBLE);
				headerIcon.setVisibility(View.INVISIBLE);
				break;
			}
			case RELEASE_TO_REFRESH: {
				if (pullState == PullState.PULL_DOWN) {
					header.setVisibility(View.VISIBLE);
					headerSpinner.setVisibility(View.INVISIBLE);
					headerIcon.setVisibility(View.VISIBLE);
				}
				if (pullState == PullState.PULL_UP) {
					footer.setVisibility(View.VISIBLE);
					footerSpinner.setVisibility(View.INVISIBLE);
					footerIcon.setVisibility(View.VISIBLE);
				}
				break;
			}
			case REFRESHING: {
				setUiRefreshing();
				break;
			}
		}
	}

	/**
	 * 设置下拉刷新状态
	 * @param PullState pullState
	 */
	public void setPullState(PullState pullState) {
		this.pullState = pullState;
	}
	
	public static interface OnRefreshListener {
		public void onRefresh(PullState pullState);
	}
	
	private class ListAnimationListener implements Animation.AnimationListener {

		private int height;
		private State stateAtAnimationStart;
		
		@Override
		public void onAnimationStart(Animation animation) {
			// The state is captured when the bounce starts; onAnimationEnd uses it to choose
			// between calling onRefresh and reset.
			stateAtAnimationStart = state;
			// Snaps to a fully shown header when pulled past it, and otherwise back to 0; the
			// translate animation covers the jump.
			if (pullPadding > header.getHeight()) {
				setPullPadding(header.getHeight());
			} else {
				setPullPadding(0);
			}
		}
		@Override
		public void onAnimationEnd(Animation animation) {
			// The listener is told only when the bounce began in REFRESHING. state then stays
			// REFRESHING, so the header views and the pull offset kept in onAnimationStart remain
			// until reset() is called.
			if (stateAtAnimationStart == State.REFRESHING && onRefresh != null) {
				onRefresh.onRefresh(pullState);
			} else {
				reset();
			}
		}
		@Override
		public void onAnimationRepeat(Animation animation) {			
		}
	}
	
	/**
	 * Show Footer
	 */
	public void showFooter() {
		// Changes visibility only; state and pullState stay as they are.
		footer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide Footer
	 */
	public void hideFooter() {
		footer.setVisibility(View.GONE);
	}

}
