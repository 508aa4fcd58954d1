/*
 * Home screen that builds board navigation from M4App's configuration. updateNavi picks either a
 * 1x5 layout or an NxN grid and gives each nav view a click handler, title styling and a default
 * icon chosen by its board's content_type. updateStyle then applies backgrounds and swaps in board
 * pictures, using the navs, navigation and n1x5 that updateNavi set, so the two must run in that
 * order. A tap turns the view id into a board index, and enter opens a screen by that board's
 * type. StatisticalService starts on creation and is stopped, with DownLoadStyleService, on
 * destruction.
 */
package com.sylatro.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.index.NAV_1X5;
import com.sylatro.android.pages.index.NAV_NXN;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.services.StatisticalService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.IconView;

import java.util.HashMap;
import java.util.Timer;

import org.videolan.vlc.R;

public class IndexActivity extends Base {
	private static final String TAG = "IndexActivity";
	
	/**
	 * Maps a board content_type to its placeholder icon; singular and plural spellings share an
	 * icon, and any type missing here falls back to unknow_board_default_icon in updateNavi.
	 */
	private static HashMap<String, Integer> defaultIcons = new HashMap<String, Integer>();
	
	private static final int NEWS_MARGIN = 1110 - 912;
	private static final int LIKE_MARGIN = 944 - 570;
	private static final int FAVS_MARGIN = 1150 - 570;
	
	private LinearLayout nav_wrap = null;
	private LinearLayout info_section = null;
	private RelativeLayout switcher = null;
	
	private IconView[] navs = null;
	private NAV_1X5 n1x5 = null;
	private NAV_NXN nnxn = null;
	
	private boolean hasLike = false;
	private Button like_btn = null;
	private IconView info_btn = null;
	private IconView index_btn = null;
	
	private int checked_id = -1;
	
	private TranslateAnimation info_in = null;
	private TranslateAnimation info_out = null;
	private TranslateAnimation index_in = null;
	private TranslateAnimation index_out = null;
	
	private Timer timer = new Timer(true);
	
	/**
	 * Uses the clicked view's id as the board index, so each nav view's id must equal its position
	 * in M4App.boards; in 1x5 mode n1x5.hidePop() is called first.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			int index = v.getId();
			
			if(M4App.isNavigation1X5() && n1x5 != null) {
				n1x5.hidePop();
			}
			
			enter(index);
		}
	};
	
	static {
		defaultIcons.put("news", R.drawable.article_board_default_icon);
		defaultIcons.put("article", R.drawable.article_board_default_icon);
		defaultIcons.put("photo", R.drawable.photo_board_default_icon);
		defaultIcons.put("photos", R.drawable.photo_board_default_icon);
		defaultIcons.put("audio", R.drawable.audio_board_default_icon);
		defaultIcons.put("audios", R.drawable.audio_board_default_icon);
		defaultIcons.put("video", R.drawable.video_board_default_icon);
		defaultIcons.put("videos", R.drawable.video_board_default_icon);
		defaultIcons.put("settings", R.drawable.setting_board_default_icon);
		defaultIcons.put("about", R.drawable.about_board_default_icon);
		defaultIcons.put("about_board", R.drawable.about_board_default_icon);
		defaultIcons.put("webview", R.drawable.web_board_default_icon);
		defaultIcons.put("webview_board", R.drawable.web_board_default_icon);
		defaultIcons.put("favs", R.drawable.fav_board_default_icon);
		defaultIcons.put("sina_weibo", R.drawable.weibo_board_default_icon);
		defaultIcons.put("more", R.drawable.more_board_default_icon);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		startService(new Intent(this, StatisticalService.class));
		
    	((View)navigation.getParent()).setVisibility(View.GONE);
    	
    	header_right.setVisibility(View.GONE);
    	FrameLayout.LayoutParams left_lp = (FrameLayout.LayoutParams) header_left.getLayoutParams();
    	left_lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
    	header_left.setLayoutParams(left_lp);
    	header_left.setImageResource(R.drawable.enter_sylatro_home_white);
    	
    	header_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("icon", M4App.icon);
				params.put("title", M4App.title);
				params.put("sylatro_num", M4App.sylatro_num);
				Dispatcher.direct(IndexActivity.this, "sylatro://1." + M4App.sylatro_num + "/0.weiwoinfo", params);
			}
		});
    	
    	header_background.setImageDrawable(null);
    	header_background.setBackgroundColor(Color.TRANSPARENT);

    	background.setImageBitmap(ImageLoader.loadResource(this, R.drawable.sylatro_discover_lucky_bg, Util.getScreenWidth(this), Util.getScreenHeight(this)));
    	
    	// The scaling target is the full screen width and the screen height less
    	// Util.baseXhdpiHeightPx of 50.
    	section_background.setScaleBottomCrop(Util.getScreenWidth(this), Util.getScreenHeight(this) - Util.baseXhdpiHeightPx(this, 50));
    	
    	// The screen-sized resource image in background stays until section_background reports a
    	// non-null bitmap, then it is dropped; a null result leaves it in place.
    	section_background.setOnCompleteListener(new AsyncImageView.OnCompleteListener() {
			@Override
			public void onComplete(BitmapDrawable bitmap) {
				if(bitmap != null) {
					background.setImageDrawable(null);
				}
			}
		});
    	
    	updateNavi();
    	
    	updateStyle();
	}
	private void updateNavi() {
		if(M4App.isNavigation1X5()){
			// For 1x5, navigation is replaced by a new LinearLayout that becomes the whole section
			// view, pinned to the bottom and baseXhdpiHeightPx(122) tall. Other modes inflate
			// R.layout.index and take nav_wrap and navigation from it.
			navigation = new LinearLayout(this);
			section.setGravity(Gravity.BOTTOM);
			setSectionView(navigation);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.baseXhdpiHeightPx(this, 122));
			navigation.setLayoutParams(lp);
		}else {
			setSectionView(R.layout.index);
			nav_wrap = (LinearLayout) section.findViewById(R.id.nav_wrap);
			navigation = (LinearLayout) section.findViewById(R.id.navigation);
			nav_wrap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			nav_wrap.setGravity(Gravity.BOTTOM);
		}
		// Each case stores its helper and its nav views in navs, and the loop below needs one case
		// to have matched. NAV_3X3 and NAV_3X4 also pad the grid's bottom by dipToPx of 90 and 45.
		switch (M4App.getDisplayMode()) {
			case M4App.NAV_1X5:
			case M4App.NAV_1X5_MORE: {
				n1x5 = new NAV_1X5(this, navigation);
				n1x5.setCanPop(true);
				navs = n1x5.navs;
			}
				break;
			case M4App.NAV_2X4: {
				nnxn = new NAV_NXN(this, navigation, 2, 4);
				navs = nnxn.navs;
			}
				break;
			case M4App.NAV_3X3: {
				nnxn = new NAV_NXN(this, navigation, 3, 3);
				navs = nnxn.navs;
				navigation.setPadding(0, 0, 0, Util.dipToPx(this, 90));
			}
				break;
			case M4App.NAV_3X4: {
				nnxn = new NAV_NXN(this, navigation, 4, 3);
				navs = nnxn.navs;
				navigation.setPadding(0, 0, 0, Util.dipToPx(this, 45));
			}
				break;
		}
		if(M4App.isNavigation1X5() && n1x5 != null) {
			if(n1x5.more != null) {
				if(M4App.isShowBoardName()) {
					n1x5.more.setTitleColor(M4App.getBoardNameColor());
				}else {
					n1x5.more.getTitle().setVisibility(View.INVISIBLE);
				}
			}
		}
		// navs[i] is paired with M4App.boards.get(i), so boards needs at least navs.length
		// entries. For example, a board of type photos gets photo_board_default_icon, and a type
		// not in defaultIcons gets the unknown icon.
		for(int i = 0; i< navs.length; i++) {
			navs[i].setOnClickListener(onClick);
			if(M4App.isShowBoardName()) {
				navs[i].setTitleColor(M4App.getBoardNameColor());
			}else {
				navs[i].getTitle().setVisibility(View.INVISIBLE);
			}
			Integer drawableId = defaultIcons.get(M4App.boards.get(i).get("content_type"));
			if(drawableId == null) {
				drawableId = new Integer(R.drawable.unknow_board_default_icon);
			}
			navs[i].getIcon().setBackgroundColor(Color.TRANSPARENT);
			navs[i].setIcon(drawableId.intValue());
		}
	}
	private void updateStyle() {
		if(M4App.isNavigation1X5() && n1x5 != null) {
			// Any color, image or transparency setting for the operation area below runs later and
			// overwrites this 1x5 background. With more than five boards, the more slot gets its
			// own icon.
			navigation.setBackgroundResource(R.drawable.nav_1x5_bg);
			if(M4App.boards.size() > 5) {
				n1x5.more.getIcon().setImageResource(R.drawable.article_detail_more_icon);
			}
		}
		if("color".equals(M4App.getOperationAreaBackgroundType())) {
			String color = M4App.getOperationAreaBackgroundColor();
			if(color != null) {
				navigation.setBackgroundColor(Color.parseColor(color));
			}
		}else if("image".equals(M4App.getOperationAreaBackgroundType())) {
			String uri = M4App.getOperationAreaBackgroundImage();
			if(uri != null) {
				// The image loads asynchronously and becomes the navigation background only when
				// onLoaded runs.
				ImageLoader.get(uri, null, Util.getScreenWidth(this), Util.getScreenHeight(this), new ImageLoader.OnLoadListener() {
					@Override
					public void onLoaded(BitmapDrawable drawable) {
						navigation.setBackgroundDrawable(drawable);
					}
				});
			}
		}else if("transparency".equals(M4App.getOperationAreaBackgroundType())) {
			navigation.setBackgroundColor(Color.TRANSPARENT);
		}
		// The page backdrop is drawn into section_background at full screen size, from either an
		// image URI or a parsed color string.
		if("image".equals(M4App.getNavigationBackgroundType())){
			section_background.loadImg(M4App.getNavigationBackgroundImage(), Util.getScreenWidth(this), Util.getScreenHeight(this));
		}else if("color".equals(M4App.getNavigationBackgroundType())) {
			section_background.setImageColor(Color.parseColor(M4App.getNavigationBackgroundColor()), Util.getScreenWidth(this), Util.getScreenHeight(this));
		}
		// Boards marked has_picture get their picture in place of the default icon, keyed by the
		// board uri plus _icon; the board index again selects the nav view.
		for(int i = 0; i< M4App.boards.size(); i++) {
			if((Boolean)M4App.boards.get(i).get("has_picture")) {
				navs[i].setIcon(M4App.boards.get(i).get("uri") + "_icon", (String)M4App.boards.get(i).get("picture"));
			}
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopService(new Intent(this, StatisticalService.class));
		stopService(new Intent(this, DownLoadStyleService.class));
	}

	private void enter(int index) {
		String uri = null;
		// Opens a screen by content_type: settings, Weibo with the board's weibo_id, the web view
		// with its URL and title, or the collection. Any other type goes through Dispatcher with
		// the board uri plus its position, so uri x at index 2 becomes x?position=2.
		String type = (String)M4App.boards.get(index).get("content_type");
		if("settings".equals(type)) {
			startActivity(new Intent(this, SettingsActivity.class));
		}else if("sina_weibo".equals(type)) {
			Intent intent = new Intent(this, WeiboActivity.class);
			intent.putExtra("com.sylatro.android.activities.WeiboActivity.WEIBO_UID", (String)M4App.boards.get(index).get("weibo_id"));
			startActivity(intent);
		}else if("webview".equals(type) || "webview_board".equals(type)) {
			Intent intent = new Intent(this, WebLinkActivity.class);
			intent.putExtra("com.sylatro.android.activities.WebLinkActivity.WEB_LINK", (String)M4App.boards.get(index).get("webview_url"));
			intent.putExtra("com.sylatro.android.activities.WebLinkActivity.WEB_TITLE", (String)M4App.boards.get(index).get("title"));
			startActivity(intent);
		}else if("favs".equals(type)){
			CollectionActivity.start(this);
		}else {
			uri = "" + M4App.boards.get(index).get("uri") + "?position=" + index;
			Dispatcher.direct(this, uri);
		}
	}
	private void updateLikeBtn() {
		if(like_btn != null) {
			// Does nothing while like_btn is null; otherwise the label is like_text, prefixed by
			// one fixed character when hasLike is true.
			like_btn.setText("" + (hasLike?"已" : "") + getString(R.string.like_text));
		}
	}
}
