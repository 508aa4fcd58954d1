/*
 * Shows a profile page as a list: a stretchable header with a rounded icon, blurred background and
 * title, a row of three tabs, and under them a time-grouped feed of content updates, an
 * introduction text or a mentions panel. onPreLoad takes the icon, title and number from the
 * request extras, fills the header and starts LoadThingsTask. That task fetches activities, merges
 * unseen ones into the shared cache and refreshes the header from the returned nest object.
 * Pulling down at the top stretches the header, and releasing far enough starts another load while
 * ListHeaderAnimation eases the header back. updateTabs decides which content is visible and
 * rebuilds feed rows from cache through showCache and InfoAdapter.
 */
package com.sylatro.android.pages.weiwoinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatro.android.activities.SettingsActivity;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.action.Router;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.Article;
import com.sylatro.android.models.Audio;
import com.sylatro.android.models.Board;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.Photo;
import com.sylatro.android.models.Video;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.InfoFlowArticle;
import com.sylatro.android.views.InfoFlowAudio;
import com.sylatro.android.views.InfoFlowBase;
import com.sylatro.android.views.InfoFlowPhoto;
import com.sylatro.android.views.InfoFlowVideo;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

/**
 * The hosting Context must be a Base, since init, the touch listener and the adapter cast it to
 * reach the shared page header views and the inflater.
 */
public class Index extends ListView implements Page {

	// base view
	private Context context = null;
	/**
	 * Holds time-division markers and item maps in display order; it is emptied and refilled from
	 * cache rather than edited in place.
	 */
	private Index.InfoAdapter adapter = null;
	
	// header view
	private FrameLayout list_header = null;
	/**
	 * list_header_bg and list_header_icon both load the same icon URL; init blurs the background
	 * one and rounds the icon one.
	 */
	private AsyncImageView list_header_bg = null;
	private AsyncImageView list_header_icon = null;
	/**
	 * Its top and bottom padding track the pull distance, which both moves the loading indicator
	 * and decides when a refresh arms.
	 */
	private LinearLayout list_header_loading = null;
	
	/**
	 * mentions_wrap and introduction_wrap sit in their own header views and are shown or hidden by
	 * updateTabs, so at most one of them is visible at a time.
	 */
	private LinearLayout mentions_wrap = null;
	private TextView list_header_title = null;
	private TextView mentions = null;
	private TextView mentions_num = null;
	private TextView newthings = null;
	private TextView introduction = null;
	private TextView introduction_content = null;
	private FrameLayout introduction_wrap = null;
	
	// runtime state
	private boolean things_loading = false;
	/**
	 * Every item map fetched so far, newest first, each carrying an "updates" list built in
	 * LoadThingsTask. It outlives tab switches, so the feed can be rebuilt without a new request,
	 * and it is only ever added to.
	 */
	private ArrayList<HashMap<String, Object>> cache = new ArrayList<>();
	
	// api params
	private String sylatro_num = null;
	/**
	 * icon, title and sylatro_num start from the request extras in onPreLoad and are overwritten
	 * from the nest object after each load; sylatro_num also fills the API URL.
	 */
	private String icon = null;
	private String title = null;
	private int follows_count = 0;
	
	
	// core properties
	private int checked_tab_id = -1;
	/**
	 * Resting header height in px, set in init; pull heights, animation targets and loading
	 * padding are all measured from it.
	 */
	private int list_header_init_height = 0;
	private Response response = null;
	
	
	/**
	 * Re-renders only when a different tab is tapped, so tapping the active news tab does not
	 * append the cached rows to the feed a second time.
	 */
	private View.OnClickListener tabsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(Index.this.checked_tab_id != v.getId()){
				Index.this.checked_tab_id = v.getId();
				Index.this.updateTabs();
			}
		}
	};
	
	/**
	 * Adds pull-to-refresh on top of normal scrolling: downY holds where the pull started, or -1
	 * when no pull is tracked, and pull_down records whether the header was pulled far enough to
	 * load on release.
	 */
	private OnTouchListener onTouch = new OnTouchListener() {
		private float downY = -1;
		private boolean pull_down = false;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
	        switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
					// A pull is tracked only when the list is at the very top and the header is
					// not animating; a touch at any other time cancels a running header animation.
					// While a load is running no new start point is recorded.
					if (isTop() && (list_header.getAnimation()==null || list_header.getAnimation().hasEnded())) {
						// remember where the pull starts
						if(!things_loading)
							downY = event.getY();
					} else {
						if (list_header.getAnimation() != null)
							list_header.getAnimation().cancel();
					}
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	// With no pull tracked, downY is -1 and dy is still positive, so the downY !=
		        	// -1 check is what blocks resizing, not the sign of dy.
		        	float dy = event.getY() - downY;
		        	if(dy > 0 && isTop() && downY != -1){
		        		// 修改头部高度
		        		AbsListView.LayoutParams list_header_lp = (AbsListView.LayoutParams)Index.this.list_header.getLayoutParams();
		        		// The header grows by half the finger distance and the loading view is
		        		// padded by a quarter on each side: a 200 px drag adds 100 px of height
		        		// and 50 px of padding above and below.
		        		list_header_lp.height = list_header_init_height + (int)(dy * 0.5);
		        		list_header.setLayoutParams(list_header_lp);
		        		// 修改loading位置
		        		list_header_loading.setPadding(0, (int)(dy * 0.25), 0, (int)(dy * 0.25));
		        		// 修改loading状态
		        		pull_down = false;
		        		// Arms the refresh once the quarter-distance padding exceeds the page
		        		// header's height; pull_down was cleared just above, so dragging back up
		        		// disarms it.
		        		if(list_header_loading.getPaddingTop() > ((Base)Index.this.context).header.getLayoutParams().height){
		        			list_header_loading.findViewById(R.id.pull_refresh_icon).setVisibility(View.VISIBLE);
		        			pull_down = true;
		        		}
		        	}
		            break;
		        case MotionEvent.ACTION_UP:
		        	// Without an armed refresh the header settles at its resting height; with one
		        	// it stays taller by the page header's height while loading, until
		        	// resetLoading in onPostExecute restores it.
		        	int to = list_header_init_height;
		        	if(pull_down){
		        		list_header_loading.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		        		list_header_loading.findViewById(R.id.pull_refresh_icon).setVisibility(View.INVISIBLE);
		        		// 加载item
		        		new Index.LoadThingsTask().execute();
		        		// 关闭触发器
		        		pull_down = false;
		        		to += ((Base)Index.this.context).header.getLayoutParams().height;
		        	}
					// Animates from whatever height the drag left to the target, over 200 ms with
					// deceleration.
					Index.ListHeaderAnimation headerAnim = new Index.ListHeaderAnimation(list_header.getLayoutParams().height, to);
					headerAnim.setInterpolator(new DecelerateInterpolator(1.5f));
					headerAnim.setDuration(200);
					list_header.startAnimation(headerAnim);
		        	// 置空dY
		        	downY = -1;
		            break;
	        }

            // Returning false leaves the event to the ListView, so scrolling keeps working during
            // and after a pull.
            return false;
		}
		private boolean isTop(){
			// The first header's top is 0 only while the list is unscrolled; once content scrolls
			// up it goes negative.
			return Index.this.list_header.getTop() >= 0;
		}
	};
	
	/**
	 * Opens the tapped feed row, whose tag is the item map set by InfoAdapter. Any exception, such
	 * as a missing key or a failed cast, is caught and the tap does nothing.
	 */
	private View.OnClickListener onItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			HashMap<String, Object> item = (HashMap<String, Object>)view.getTag();
			try {
				if(item != null){
					HashMap<String, String> params = Router.parse((String)item.get("uri"));
					// 添加跳转参数
					params.put("from", "info-flow");
					params.put("sylatro_icon", M4App.icon);
					params.put("sylatro_title", M4App.title);
					if(M4App.is_vip) params.put("is_vip", "true");
					// 处理更新和子页面预览
					if(((Integer)item.get("update_counts")) > 1 && !"article".equals((String)item.get("content_type"))){
						// 如果更新数量大于1条
						params.put("section_type", "cates");
					}else{
						// Single-update items, and articles with any count, open a preview of the
						// first update; its id is the last path segment of its uri, so
						// ".../items/42" gives "42".
						HashMap<String, Object> update = (HashMap<String, Object>)((ArrayList<HashMap<String, Object>>)item.get("updates")).get(0);
						String id_v1 = ((String)update.get("uri")).substring(((String)update.get("uri")).lastIndexOf("/") + 1);
						params.put("section_type", "preview");
						params.put("section_id", id_v1);
					}
					// The full update list is also handed over under "items", so the opened page
					// gets every update along with the route parameters.
					item.put("items", (ArrayList<HashMap<String, Object>>)item.get("updates"));
					Dispatcher.direct(Index.this.context, params, item);
				}
			} catch (Exception e) {
			}
			
		}
	};
	
	/**
	 * Rows with fewer than two updates get favourite and comment actions, and every row gets "view
	 * more". Each menu item carries the row view as its action view, so the row and its tag map
	 * travel with the selection.
	 */
	private View.OnCreateContextMenuListener onCreateMenu = new View.OnCreateContextMenuListener() {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			// folded items
			if(((Integer)((HashMap<String, Object>)view.getTag()).get("update_counts")) < 2){
				menu.add(R.id.info_flow_menu_group_board, R.id.info_flow_menu_item_fav, 0, "收藏");
				menu.add(R.id.info_flow_menu_group_board, R.id.info_flow_menu_item_comment, 0, "评论");
				menu.findItem(R.id.info_flow_menu_item_fav).setActionView(view);
				menu.findItem(R.id.info_flow_menu_item_comment).setActionView(view);
			}
			// common items
			menu.add(R.id.info_flow_menu_group_board, R.id.info_flow_menu_item_more, 0, "查看更多");
			menu.findItem(R.id.info_flow_menu_item_more).setActionView(view);
		}
	};
	
	/**
	 * Only this constructor stores the context and builds the page; the attribute constructors are
	 * private and run neither.
	 */
	public Index(Context context){
		super(context);
		this.context = context;
		this.init();
	}

	private Index(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Index(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Builds everything in order: restyles the Base page header, adds a settings button, inflates
	 * the list header, creates the tab row with the introduction and mentions panels, then
	 * registers the four header views, the touch listener and the adapter.
	 */
	private void init(){
		((Base)this.context).header_background.setImageDrawable(null);
		((Base)this.context).header_background.setBackgroundColor(Color.TRANSPARENT);
		((Base)this.context).header_left.setImageResource(R.drawable.back_main);
		((Base)this.context).header_right.setVisibility(View.GONE);
		// header setting button
		FrameLayout.LayoutParams settingBtnLp = new FrameLayout.LayoutParams(0, 0);
		settingBtnLp.width = Util.widthDipToPx(context, 78);
		settingBtnLp.height = Util.heightDipToPx(context, 64);
		// Android Gravity values: 5 is RIGHT and 16 is CENTER_VERTICAL, so the button sits at the
		// right edge, vertically centred.
		settingBtnLp.gravity = 5 | 16;
		settingBtnLp.rightMargin = Util.widthDipToPx(context, 22);
		ImageButton settingBtn = new ImageButton(this.context);
		settingBtn.setBackgroundColor(Color.TRANSPARENT);
		settingBtn.setImageResource(R.drawable.sylatro_info_setting_icon);
		settingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Index.this.context.startActivity(new Intent(Index.this.context, SettingsActivity.class));
			}
		});
		((Base)this.context).header.addView(settingBtn, settingBtnLp);
		// section background
		((Base)this.context).section_background.setImageResource(R.drawable.main_default_bg);
		
		// header init height
		list_header_init_height = Util.baseXhdpiHeightPx(context, 406);
		
		// render list header
		list_header = (FrameLayout) ((Base)this.context).inflater.inflate(R.layout.sylatro_home_header, null, false);
		list_header.setBackgroundResource(R.drawable.sylatro_discover_input_bg);
		// -1 is MATCH_PARENT; the height starts at the resting height, which pulls and animations
		// later change.
		list_header.setLayoutParams(new AbsListView.LayoutParams(-1, list_header_init_height));
		list_header_loading = (LinearLayout)list_header.findViewById(R.id.list_header_loading);
		// resetLoading reads list_header and list_header_loading, so this call must stay after
		// both are assigned.
		this.resetLoading();
		// sylatro background
		list_header_bg = (AsyncImageView)list_header.findViewById(R.id.list_header_bg);
		list_header_bg.setImageBlured(5);
		// sylatro icon
		int list_header_icon_padding = Util.baseXhdpiPx(context, 10);
		list_header_icon = (AsyncImageView)list_header.findViewById(R.id.sylatro_icon);
		list_header_icon.setImageRounded();
		list_header_icon.setPadding(list_header_icon_padding, list_header_icon_padding, list_header_icon_padding, list_header_icon_padding);
		FrameLayout.LayoutParams list_header_icon_lp = (FrameLayout.LayoutParams)list_header_icon.getLayoutParams();
		// The icon is square, and the same layout params are reused for the border view so the
		// border matches the icon's size and margin.
		list_header_icon_lp.height = list_header_icon_lp.width = Util.baseXhdpiPx(context, 220);
		list_header_icon_lp.leftMargin = Util.baseXhdpiPx(this.context, 46);
		list_header_icon.setLayoutParams(list_header_icon_lp);
		list_header.findViewById(R.id.sylatro_icon_border).setLayoutParams(list_header_icon_lp);
		// sylatro title
		list_header_title = (TextView)list_header.findViewById(R.id.sylatro_title);
		FrameLayout.LayoutParams list_header_title_lp = (FrameLayout.LayoutParams)list_header_title.getLayoutParams();
		list_header_title_lp.leftMargin = Util.baseXhdpiPx(context, 314);
		list_header_title_lp.bottomMargin = Util.baseXhdpiHeightPx(context, 48);
		list_header_title.setLayoutParams(list_header_title_lp);
		// sylatro number
		list_header.findViewById(R.id.sylatro_num).setVisibility(View.GONE);
		
		// tabs
		FrameLayout tabs = new FrameLayout(context);
		tabs.setLayoutParams(new AbsListView.LayoutParams(-1, Util.baseXhdpiHeightPx(context, 100)));
		tabs.setPadding(0, 0, 0, Util.baseXhdpiHeightPx(context, 4));
		tabs.setBackgroundResource(R.drawable.sylatro_info_tabs_bg);
		LinearLayout tabs_wrap = new LinearLayout(context);
		tabs_wrap.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
		tabs.addView(tabs_wrap);
		// tab newthings
		newthings = new TextView(context);
		newthings.setGravity(Gravity.CENTER);
		newthings.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		newthings.setTextColor(context.getResources().getColor(R.color.sylatro_home_tabs_text_color));
		newthings.setText(context.getString(R.string.sylatro_home_newthings));
		newthings.setId(R.id.sylatro_home_tabs_newthings);
		newthings.setOnClickListener(tabsClick);
		// Each tab gets weight 1; with the two empty weighted views added later the row has five
		// equal cells, so each tab takes a fifth of the width.
		tabs_wrap.addView(newthings, new LinearLayout.LayoutParams(0, -1, 1));
		// tab mentions
		mentions = new TextView(context);
		mentions.setGravity(Gravity.CENTER);
		mentions.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		mentions.setTextColor(context.getResources().getColor(R.color.sylatro_home_tabs_text_color));
		mentions.setText(context.getString(R.string.sylatro_home_mentions));
		mentions.setId(R.id.sylatro_home_tabs_mentions);
		mentions.setOnClickListener(tabsClick);
		tabs_wrap.addView(mentions, new LinearLayout.LayoutParams(0, -1, 1));
		mentions_wrap = new LinearLayout(context);
		mentions_wrap.setVisibility(View.GONE);
		mentions_wrap.setGravity(Gravity.CENTER);
		mentions_wrap.setOrientation(LinearLayout.VERTICAL);
		mentions_wrap.setLayoutParams(new LinearLayout.LayoutParams(-1, Util.baseXhdpiHeightPx(context, 664)));
		ImageView mentions_icon = new ImageView(context);
		mentions_icon.setImageResource(R.drawable.sylatro_info_mentions_icon);
		mentions_wrap.addView(mentions_icon);
		mentions_num = new TextView(context);
		mentions_num.setBackgroundResource(R.drawable.sylatro_info_number_bg);
		mentions_num.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
		mentions_num.setGravity(Gravity.CENTER);
		mentions_num.setTextColor(Color.parseColor("#7e7e7e"));
		mentions_num.setText(context.getString(R.string.sylatro_info_no_open));
		mentions_wrap.addView(mentions_num, new LinearLayout.LayoutParams(Util.baseXhdpiPx(context, 282), Util.baseXhdpiHeightPx(context, 74)));
		// mentions base
		LinearLayout mentions_root = new LinearLayout(context);
		mentions_root.addView(mentions_wrap);
		// tab introduction
		introduction = new TextView(context);
		introduction.setGravity(Gravity.CENTER);
		introduction.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		introduction.setTextColor(context.getResources().getColor(R.color.sylatro_home_tabs_text_color));
		introduction.setText(context.getString(R.string.sylatro_home_introduction));
		introduction.setId(R.id.sylatro_home_tabs_introduction);
		introduction.setOnClickListener(tabsClick);
		tabs_wrap.addView(introduction, new LinearLayout.LayoutParams(0, -1, 1));
		// introduction base
		LinearLayout introduction_root = new LinearLayout(context);
		introduction_wrap = new FrameLayout(context);
		introduction_wrap.setPadding(0, Util.heightDipToPx(context, 20), 0, 0);
		introduction_wrap.setVisibility(View.GONE);
		TextView introductionTitle = new TextView(context);
		introductionTitle.setGravity(Gravity.CENTER);
		introductionTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		introductionTitle.setTextColor(Color.BLACK);
		introductionTitle.setText(context.getString(R.string.sylatro_home_introduction_title));
		introductionTitle.setLayoutParams(new FrameLayout.LayoutParams(Util.widthDipToPx(context, 160), ViewGroup.LayoutParams.WRAP_CONTENT));
		introduction_wrap.addView(introductionTitle);
		introduction_content = new TextView(context);
		// Left padding equal to the title's 160 dp width places the content text beside the title
		// in the same FrameLayout instead of over it.
		introduction_content.setPadding(introductionTitle.getLayoutParams().width, 0, Util.heightDipToPx(context, 30), Util.heightDipToPx(context, 10));
		introduction_content.setTextColor(Color.GRAY);
		introduction_content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		introduction_wrap.addView(introduction_content);
		introduction_wrap.setLayoutParams(new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));
		introduction_root.addView(introduction_wrap);
		// space compatible
		tabs_wrap.addView(new View(context), new LinearLayout.LayoutParams(0, -1, 1));
		tabs_wrap.addView(new View(context), new LinearLayout.LayoutParams(0, -1, 1));
		// update tabs
		checked_tab_id = R.id.sylatro_home_tabs_newthings;
		this.updateTabs();
		
		adapter = new InfoAdapter(context);
		setDivider(null);
		setDividerHeight(0);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		// Header order is stretchable header, tabs, introduction panel, mentions panel; feed rows
		// from the adapter follow them.
		addHeaderView(list_header);
		addHeaderView(tabs);
		addHeaderView(introduction_root);
		addHeaderView(mentions_root);
		setCacheColorHint(Color.TRANSPARENT);
        this.setOnTouchListener(onTouch);
		this.setAdapter(adapter);
	}
	
	/**
	 * Goes through tabsClick, so nothing happens when the news tab is already active.
	 */
	public void showNewsTab(){
		this.tabsClick.onClick(newthings);
	}
	
	/**
	 * Returns the header to its resting state: zero padding, both indicators hidden and the
	 * resting height. Runs in init and at the end of every load.
	 */
	private void resetLoading(){
		list_header_loading.setPadding(0, 0, 0, 0);
		list_header_loading.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
		list_header_loading.findViewById(R.id.pull_refresh_icon).setVisibility(View.INVISIBLE);
		// reset init height
		AbsListView.LayoutParams list_header_lp = (AbsListView.LayoutParams)Index.this.list_header.getLayoutParams();
		list_header_lp.height = list_header_init_height;
		list_header.setLayoutParams(list_header_lp);
	}
	
	/**
	 * The badge drawable is set on the title's right only for VIP and cleared otherwise, so a
	 * badge from an earlier call does not linger.
	 */
	private void updateSylatroInfo(){
		list_header_icon.loadImg(icon, 220, 200);
		list_header_bg.loadImg(icon, Util.getScreenWidth(context), Util.getScreenHeight(context));
		list_header_title.setText(title);
		if(M4App.is_vip){
			list_header_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.sylatro_add_v, 0);
		}else{
			list_header_title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	
	
	/**
	 * Styles the tabs from checked_tab_id, giving the active one the active background and darker
	 * text; a background of 0 means inactive, so the nonzero checks below tell which tab is
	 * active. The news branch appends the cache without clearing first, so it must only run when
	 * the adapter is empty.
	 */
	public void updateTabs(){
		// render UI
		int news_bg = 0, ints_bg = 0 , mens_bg = 0;
		int news_color = Color.parseColor("#8a8a8a"), ints_color = Color.parseColor("#8a8a8a"), mens_color = Color.parseColor("#8a8a8a");
		switch (this.checked_tab_id) {
			case R.id.sylatro_home_tabs_newthings:
				news_bg = R.drawable.sylatro_info_tabs_active;
				news_color = Color.parseColor("#353535");
				break;
			case R.id.sylatro_home_tabs_mentions:
				mens_bg = R.drawable.sylatro_info_tabs_active;
				mens_color = Color.parseColor("#353535");
				break;
			case R.id.sylatro_home_tabs_introduction:
				ints_bg = R.drawable.sylatro_info_tabs_active;
				ints_color = Color.parseColor("#353535");
				break;
		}
		newthings.setBackgroundResource(news_bg);
		introduction.setBackgroundResource(ints_bg);
		newthings.setTextColor(news_color);
		introduction.setTextColor(ints_color);
		mentions.setBackgroundResource(mens_bg);
		mentions.setTextColor(mens_color);
		// Leaving the news tab empties the adapter, which is why returning to it can simply append
		// the cache again.
		if(news_bg != 0){
			this.showCache();
		}else{
			this.adapter.clear();
		}
		introduction_wrap.setVisibility(ints_bg != 0 ? View.VISIBLE : View.GONE);
		mentions_wrap.setVisibility(mens_bg != 0 ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Appends cached items, inserting a time_division marker before the first item and before any
	 * item more than six hours (21,600,000 ms) older than the last marker. With items at 12:00,
	 * 10:00 and 05:00, markers go before 12:00 and 05:00, since 10:00 is 2 hours back and 05:00 is
	 * 7. This relies on cache being newest first, and rows are added only while the news tab is
	 * active.
	 */
	private void showCache(){
		long start = 0;
		for (int i = 0; i < cache.size(); i++) {
			// set time label
			HashMap<String, Object> item = cache.get(i);
			long updated_at = Util.getTimeFromString((String)item.get("updated_at"));
			// start == 0 means no marker has been placed yet.
			if((start - updated_at) > (1000 * 60 * 60 * 6) || start == 0){
				start = updated_at;
				HashMap<String, Object> time = new HashMap<>();
				time.put("type", "time_division");
				time.put("time", (String)item.get("updated_at"));
				if(R.id.sylatro_home_tabs_newthings == this.checked_tab_id) this.adapter.add(time);
			}
			if(R.id.sylatro_home_tabs_newthings == this.checked_tab_id) this.adapter.add(item);
		}
	}
	
	
	@Override
	public void setData(Response response) {
	}

	@Override
	public void setStyle(Response response) {
	}

	/**
	 * Entry point for the page: copies the icon, title and number into both the fields and the
	 * M4App statics, which item clicks later read. The load runs in the background, so the header
	 * first shows the extras and is refreshed from the nest object when the task finishes.
	 */
	@Override
	public void onPreLoad(Response response) {
		// catch response
		this.response = response;
		// inject header params
		if(response.getRequest().getExtra() != null){
			icon = M4App.icon = (String)response.getRequest().getExtra().get("icon");
			title = M4App.title = (String)response.getRequest().getExtra().get("title");
			sylatro_num = M4App.sylatro_num = (String)response.getRequest().getExtra().get("sylatro_num");
		}
		// load things
		new LoadThingsTask().execute();
		this.updateSylatroInfo();
	}

	@Override
	public void onLoadProgress(long time) {
	}

	@Override
	public void onLoadComplete(Response response) {
	}

	@Override
	public void onLoadTimeout(int timeout) {
	}

	@Override
	public void onLoadError(Http.ErrorCode errorCode) {
	}
	
	
	
	/**
	 * Fetches the activity feed for sylatro_num. The response listener merges unseen activities
	 * into cache and sets hasUpdate when anything was added; onPostExecute then updates the header
	 * and rebuilds the feed on the UI thread.
	 */
	private class LoadThingsTask extends AsyncTask<Void, Void, JSONObject> {
		private JSONObject json = null;
		private boolean hasUpdate = false;
		@Override
		public JSONObject doInBackground(Void... params) {
			// Set here and cleared in onPostExecute; while it is true the touch listener does not
			// start a new pull.
			Index.this.things_loading = true;
			SystemClock.sleep(200);
			Http.HttpListener listener = new Http.HttpListener() {
				@Override
				public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
					
				}
				@Override
				public void onComplete(int statueCode, byte[] content, HttpResponse response) {
					json = Util.toJSON(new String(content));
					JSONArray activities = Util.jsonGetArray(json, "activities");
					if(activities != null && activities.length() > 0){
						// walk from the oldest so newer items end up in front of the cache
						for(int n = activities.length() - 1; n >= 0; n--){
							JSONObject active = Util.jarrayGetObject(activities, n);
							// board_updated activities are skipped, as are activities with no
							// updates.
							if(!"board_updated".equals(Util.jsonGetString(active, "type", ""))){
								// analise updates size
								JSONArray updates = Util.jsonGetArray(active, "updates");
								if(updates == null || updates.length() < 1) continue;
								// checking if item has been cached
								boolean exists = false;
								// An activity counts as cached only when both id_v1 and the parsed
								// updated_at match, so the same item with a newer updated_at is
								// added again as a separate entry.
								for (int i = 0; i < cache.size(); i++) {
									HashMap<String, Object> tmp = cache.get(i);
									if(
										((Integer)tmp.get("id_v1")) == Util.jsonGetInt(active, "id_v1", 0)
										&& Util.getTimeFromString(Util.jsonGetString(active, "updated_at", "")) == Util.getTimeFromString((String)tmp.get("updated_at"))
									) {
										exists = true;
										break;
									}
								}
								if(!exists){
									hasUpdate = true;
									// main content
									HashMap<String, Object> item = new Board(active).exportDataMap();
									ArrayList<HashMap<String, Object>> update_list = new ArrayList<>();
									// article
									if("article".equals(Util.jsonGetString(active, "content_type", ""))){
										for (int i = 0; i < updates.length(); i++) {
											Article article = new Article(null);
											article.applyData(Util.jarrayGetObject(updates, i));
											update_list.add(article.exportDataMap());
										}
									}
									// photo
									if("photo".equals(Util.jsonGetString(active, "content_type", ""))){
										for (int i = 0; i < updates.length(); i++) {
											Photo photo = new Photo(null);
											photo.applyData(Util.jarrayGetObject(updates, i));
											update_list.add(photo.exportDataMap());
										}
									}
									// audio
									if("audio".equals(Util.jsonGetString(active, "content_type", ""))){
										for (int i = 0; i < updates.length(); i++) {
											Audio audio = new Audio(null);
											audio.applyData(Util.jarrayGetObject(updates, i));
											update_list.add(audio.exportDataMap());
										}
									}
									// video
									if("video".equals(Util.jsonGetString(active, "content_type", ""))){
										for (int i = 0; i < updates.length(); i++) {
											Video video = new Video(null);
											video.applyData(Util.jarrayGetObject(updates, i));
											update_list.add(video.exportDataMap());
										}
									}
									// add to cache
									item.put("updates", update_list);
									cache.add(0, item);
								}
							}
						}
					}
				}
				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
				}
				@Override
				public void onError(Http.ErrorCode errorCode, Exception error) {
					error.printStackTrace();
					Log.d("Max-SylatroHome", error.toString());
				}
			};
			// The URL is the api_sylatro_home string formatted with sylatro_num; doInBackground
			// returns whatever json the listener has stored when this call returns.
			ApiLoader.get(context, String.format(context.getString(R.string.api_sylatro_home), sylatro_num), null, listener);
			return this.json;
		}
		
		/**
		 * Runs on the UI thread. When the result has a nest object it refreshes the introduction
		 * and the header fields, passing each current value as the default for a missing key; the
		 * picture's "mobile@2x" entry becomes the icon.
		 */
		@Override
    	public void onPostExecute(JSONObject result) {
			// update sylatro info
			JSONObject nest = Util.jsonGetObject(result, "nest");
			if(nest != null){
				introduction_content.setText(Util.jsonGetString(nest, "description", M4App.description));
				// update field state
				title = Util.jsonGetString(nest, "name", title);
				sylatro_num = Util.jsonGetString(nest, "sylatro_num", sylatro_num);
				follows_count = Util.jsonGetInt(nest, "follows", follows_count);
				icon = Util.jsonGetString(Util.jsonGetObject(nest, "picture"), "mobile@2x", icon);
				updateSylatroInfo();
			}
			// update cache and show
			if(hasUpdate){
				adapter.clear();
				showCache();
			}
			// reset header loading
			resetLoading();
			// close loading mode
			things_loading = false;
		}
	}
	
	/**
	 * Moves the header height linearly in interpolated time from from to to, landing exactly on to
	 * at 1 so no rounding is left over. With from 600 and to 400, diff is 200 and the height at
	 * 0.5 is 500.
	 */
	private class ListHeaderAnimation extends Animation {
		private int to = 0;
		private int from = 0;
		private int diff = 0;
	    public ListHeaderAnimation(int from, int to){
	    	this.to = to;
	    	this.from = from;
	    	diff = this.from - this.to;
	    }
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	int height = from;
	        if(interpolatedTime < 1.0f){
	        	height = (int)(from - diff * interpolatedTime);
	        }else{
	        	height = to;
	        }
    		// 修改头部高度
    		AbsListView.LayoutParams list_header_lp = (AbsListView.LayoutParams)Index.this.list_header.getLayoutParams();
    		list_header_lp.height = height;
    		Index.this.list_header.setLayoutParams(list_header_lp);
    		// Keeps the loading indicator centred in the extra height: at 500 px with a resting
    		// height of 400, 50 px goes above and 50 below.
    		Index.this.list_header_loading.setPadding(0, (height - Index.this.list_header_init_height) / 2, 0, (height - Index.this.list_header_init_height) / 2);
	    }
	}
	

	
	/**
	 * Holds item maps and time_division markers in the order showCache adds them.
	 */
	private class InfoAdapter extends ArrayAdapter {
        private Context context = null;
        private static final int layout = R.layout.sylatro_home_list_item;

		public InfoAdapter(Context context) {
			super(context, layout, new ArrayList<HashMap<String, Object>>());
			this.context = context;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated for every position and convertView is not used, so each call
			// builds the row from scratch.
			FrameLayout item = (FrameLayout) ((Base)this.context).inflater.inflate(layout, null);
			HashMap<String, Object> data = (HashMap<String, Object>)getItem(position);
			InfoFlowBase view = null;
			
			// content_type selects the row view; a map matching none of the four types, such as a
			// time marker, leaves view null.
			if("article".equals((String)data.get("content_type"))){
				InfoFlowArticle article = new InfoFlowArticle(Index.this.context);
				article.setData(data);
				item.addView(article, new FrameLayout.LayoutParams(-1, -1));
				view = article;
			}
			if("photo".equals((String)data.get("content_type"))){
				InfoFlowPhoto photo = new InfoFlowPhoto(Index.this.context);
				photo.setData(data);
				item.addView(photo, new FrameLayout.LayoutParams(-1, -1));
				view = photo;
			}
			if("audio".equals((String)data.get("content_type"))){
				InfoFlowAudio audio = new InfoFlowAudio(Index.this.context);
				audio.setData(data);
				item.addView(audio, new FrameLayout.LayoutParams(-1, -1));
				view = audio;
			}
			if("video".equals((String)data.get("content_type"))){
				InfoFlowVideo video = new InfoFlowVideo(Index.this.context);
				video.setData(data);
				item.addView(video, new FrameLayout.LayoutParams(-1, -1));
				view = video;
			}
			
			// add lr margin
			int padding = Util.baseXhdpiPx(Index.this.context, 16);
			
			// Time markers replace the inflated row with a thin divider and the formatted time,
			// and get no tag, click listener or context menu.
			if("time_division".equals((String)data.get("type"))){
				item = new FrameLayout(Index.this.context);
				item.setLayoutParams(new AbsListView.LayoutParams(-1, Util.baseXhdpiHeightPx(context, 58)));
				ImageView divi = new ImageView(Index.this.context);
				divi.setImageResource(R.drawable.sylatro_home_time_division);
				divi.setLayoutParams(new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
				item.addView(divi);
				// time
				TextView time = new TextView(Index.this.context);
				time.setText(Util.autoFormatTime((String)data.get("time")));
				time.setLayoutParams(new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
				time.setTextColor(Color.parseColor("#8a8989"));
				time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
				item.addView(time);
			}else{
				item.setLayoutParams(new AbsListView.LayoutParams(-1, Util.heightDipToPx(Index.this.context, 150)));
				int bg = R.drawable.page_setting_list_middle;
				HashMap<String, Object> prev = null;
				HashMap<String, Object> next = null;
				boolean isTop = false;
				boolean isBottom = false;
				// The card shape depends on neighbours: a row starts a group at the list start or
				// after a marker and ends one at the list end or before a marker. For [marker, A,
				// B, marker, C], A is top, B bottom and C single; rows between others stay middle.
				if(position > 0) prev = (HashMap<String, Object>)getItem(position - 1);
				if(position + 1 < this.getCount()) next = (HashMap<String, Object>)getItem(position + 1);
				
				if(prev == null || "time_division".equals((String)prev.get("type"))){
					bg = R.drawable.page_setting_list_top;
					isTop = true;
				}
				if(next == null || "time_division".equals((String)next.get("type"))){
					bg = R.drawable.page_setting_list_bottom;
					isBottom = true;
				}
				if(isTop && isBottom){
					bg = R.drawable.page_setting_list_single;
				}
				if(view != null)
					view.setBackgroundResource(bg);
				// set tag
				item.setTag(data);
				// set click listener
				item.setOnClickListener(Index.this.onItemClick);
				item.setOnCreateContextMenuListener(Index.this.onCreateMenu);
			}
			
			// The horizontal padding applies to both markers and content rows.
			item.setPadding(padding, 0, padding, 0);
			
			return item;
		}
		
	}

}
