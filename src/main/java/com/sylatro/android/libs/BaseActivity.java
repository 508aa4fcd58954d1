/*
 * Base screen for the app: it builds a shared frame of header, sub-header, content section and
 * bottom navigation, and subclasses fill the section. Page, category and node indices arrive as
 * intent extras in onCreate and are resolved against M4App.views in onResume. They then feed
 * onShow, which loads backgrounds and the header title once the AsyncLoadImage task completes.
 * Header and footer slide and fade in or out through paired animations whose listeners switch
 * visibility, driven by direct calls or, when bindBoardCase is set, by broadcasts carrying an
 * animation type.
 */
package com.sylatro.android.libs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;
import com.sylatro.android.M4Application;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Category;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.SectionLayout;

import java.util.ArrayList;

import org.videolan.vlc.R;

/**
 * BaseActivity，Activity基类型
 */
public class BaseActivity extends Activity {
	// 接收信息常量
	public static final int ANIM_TYPE_TOGGLE = 0x0;
	public static final int ANIM_TYPE_SHOW = 0x1;
	public static final int ANIM_TYPE_HIDE = 0x2;
	public static final int ANIM_TYPE_HEAD_TOGGLE = 0x3;
	public static final int ANIM_TYPE_HEAD_SHOW = 0x4;
	public static final int ANIM_TYPE_HEAD_HIDE = 0x5;
	public static final int ANIM_TYPE_FOOT_TOGGLE = 0x6;
	public static final int ANIM_TYPE_FOOT_SHOW = 0x7;
	public static final int ANIM_TYPE_FOOT_HIDE = 0x8;
	/**
	 * Broadcasts with this action carry an int extra named type that selects one of the ANIM_TYPE
	 * values above.
	 */
	public static final String RECEIVER_ACTION = "com.sylatro.android.base.BaseActivity.AnimReceiver";
	// 布局变量定义
	public LayoutInflater inflater = null;
	public LinearLayout navigation = null;
	public SectionLayout section = null;
	public FrameLayout header = null;
	public FrameLayout footer = null;
	public FrameLayout sub_header = null;
	// 视图变量定义
	public AsyncImageView background = null;
	public AsyncImageView header_background = null;
	public AsyncImageView sub_header_background = null;
	public AsyncImageView section_background = null;
	public AsyncImageView navigation_background = null;
	// 按钮变量定义
	public ImageButton header_left = null;
	public TextView header_center = null;
	public Button header_right = null;
	// 按钮变量定义
	public ImageButton sub_header_left = null;
	public TextView sub_header_center = null;
	public Button sub_header_right = null;
	// 异步加载变量定义
	public AsyncLoadImage ali = null;
	// 参数，页面索引
	public int viewIndex = -1;
	// 参数，模块索引
	public int cateIndex = -1;
	// 各模块使用的索引
	public int nodeIndex = -1;
	// 视图数据记录
	public M4View view = null;
	/**
	 * pines and nodes form one indexed sequence, pines first, and nodeIndex counts across both.
	 */
	public ArrayList<M4Category> cates = null;
	public M4Category cate = null;
	public ArrayList<M4Node> pines = null;
	public ArrayList<M4Node> nodes = null;
	public M4Node node = null;
	// 导航标识
	public boolean hasNav = false;
	// 打开页头标识
	public boolean hasHead = true;
	// 监听客户端广播
	public boolean bindBoardCase = false;
	// 有初始化数据
	public boolean hasInitial = false;
	// 全屏标识
	protected boolean fullScreen = false;
	// 页头打开标识
	protected boolean showingHeader = true;
	// 页脚打开标识
	protected boolean showingFooter = true;
	// 页头显示动画
	protected AnimationSet headShowAnim = new AnimationSet(true);
	// 页头隐藏动画
	protected AnimationSet headHideAnim = new AnimationSet(true);
	// 页脚显示动画
	protected AnimationSet footShowAnim = new AnimationSet(true);
	// 页脚隐藏动画
	protected AnimationSet footHideAnim = new AnimationSet(true);
	// 动画时长
	private static final int ANIM_DURATION = 200;
	/**
	 * These listeners switch visibility because the animations only move and fade the view: show
	 * makes it visible as it starts, and hide makes it GONE once it ends so it stops taking space.
	 */
	Animation.AnimationListener showHeadAnimListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation arg0) {}

		public void onAnimationRepeat(Animation arg0) {}

		public void onAnimationStart(Animation arg0) {
			header.setVisibility(View.VISIBLE);		
		}
		
	};
	Animation.AnimationListener showFootAnimListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation arg0) {}

		public void onAnimationRepeat(Animation arg0) {}

		public void onAnimationStart(Animation arg0) {
			footer.setVisibility(View.VISIBLE);		
		}
		
	};
	Animation.AnimationListener hideHeadAnimListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation arg0) {
			header.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation arg0) {
		}

		public void onAnimationStart(Animation arg0) {
		}

	};
	Animation.AnimationListener hideFootAnimListener = new Animation.AnimationListener() {

		public void onAnimationEnd(Animation arg0) {
			footer.setVisibility(View.GONE);
		}

		public void onAnimationRepeat(Animation arg0) {
		}

		public void onAnimationStart(Animation arg0) {
		}

	};
	// 消息接收
	BroadcastReceiver AnimReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type extra reads as 0, which is ANIM_TYPE_TOGGLE; unknown values are
			// ignored.
			if (intent != null && intent.getExtras() != null) {
				int anim_type = intent.getExtras().getInt("type");
				switch (anim_type) {
				case ANIM_TYPE_TOGGLE:      BaseActivity.this.toggleHeaderFooter (); break;
				case ANIM_TYPE_SHOW:        BaseActivity.this.showHeaderFooter (); break;
				case ANIM_TYPE_HIDE:        BaseActivity.this.hideHeaderFooter (); break;
				case ANIM_TYPE_HEAD_TOGGLE: BaseActivity.this.toggleHeader (); break;
				case ANIM_TYPE_HEAD_SHOW:   BaseActivity.this.showHeader (); break;
				case ANIM_TYPE_HEAD_HIDE:   BaseActivity.this.hideHeader (); break;
				case ANIM_TYPE_FOOT_TOGGLE: BaseActivity.this.toggleFooter (); break;
				case ANIM_TYPE_FOOT_SHOW:   BaseActivity.this.showFooter (); break;
				case ANIM_TYPE_FOOT_HIDE:   BaseActivity.this.hideFooter (); break;
				}
			}
		}
		
	};
	
	/**
	 * Subclasses must set hasHead and hasNav before this runs, since the padding and visibility
	 * below are computed from them only once, here.
	 */
	public void onCreate (Bundle savedInstanceState) {
		// 将页面记录到堆栈
		M4Application.stack_activity.push(this);
		// 页面参数处理
		try {
			// Each index falls back to -1 when the extra is absent, and also when there are no
			// extras at all, because the resulting exception is caught.
			viewIndex = getIntent().getExtras().getInt("viewIndex", viewIndex);
		} catch (Exception e) {
			viewIndex = -1;
		}
		try {
			cateIndex = getIntent().getExtras().getInt("cateIndex", cateIndex);
		} catch (Exception e) {
			cateIndex = -1;
		}
		try {
			nodeIndex = getIntent().getExtras().getInt("nodeIndex", nodeIndex);
		} catch (Exception e) {
			nodeIndex = -1;
		}
		// 父类处理
		super.onCreate (savedInstanceState);
		// 绑定视图
		setContentView (R.layout.base);
		// 绑定视图和布局变量
		inflater = getLayoutInflater();
		header = (FrameLayout) findViewById (R.id.header);
		sub_header = (FrameLayout) findViewById (R.id.sub_header);
		section = (SectionLayout) findViewById (R.id.section);
		navigation = (LinearLayout) findViewById (R.id.global_navigation);
		// footer is taken as the parent of navigation, so hiding or animating the footer moves the
		// navigation with it.
		footer = (FrameLayout) navigation.getParent();
		// 绑定按钮变量
		header_left = (ImageButton) findViewById (R.id.header_left);
		header_center = (TextView) findViewById (R.id.header_center);
		header_right = (Button) findViewById (R.id.header_right);
		sub_header_left = (ImageButton) findViewById (R.id.sub_header_left);
		sub_header_center = (TextView) findViewById (R.id.sub_header_center);
		sub_header_right = (Button) findViewById (R.id.sub_header_right);
		// 绑定背景变量
		background = (AsyncImageView) findViewById (R.id.background);
		header_background = (AsyncImageView) findViewById (R.id.header_background);
		sub_header_background = (AsyncImageView) findViewById (R.id.sub_header_background);
		section_background = (AsyncImageView) findViewById (R.id.section_background);
		navigation_background = (AsyncImageView) findViewById (R.id.navigation_background);
		// 根据是否打开页头和导航设置上下内边距
		int padding_top = (hasHead ? Util.dipToPx (getApplicationContext(), 88) : 0), 
			padding_bottom = (hasNav ? Util.dipToPx (getApplicationContext(), 88) : 0);
		// Header, sub-header and navigation are all fixed at 88 dip, and the section is padded by
		// that amount at top or bottom only for a visible header or navigation.
		FrameLayout.LayoutParams header_lp = (FrameLayout.LayoutParams) header.getLayoutParams();
		header_lp.height = Util.dipToPx (getApplicationContext(), 88);
		header.setLayoutParams (header_lp);
		FrameLayout.LayoutParams sub_header_lp = (FrameLayout.LayoutParams) sub_header.getLayoutParams();
		sub_header_lp.height = Util.dipToPx (getApplicationContext(), 88);
		sub_header.setLayoutParams (sub_header_lp);
		section.setPadding (0, padding_top, 0, padding_bottom);
		FrameLayout.LayoutParams nav_lp = (FrameLayout.LayoutParams) navigation.getLayoutParams();
		nav_lp.height = Util.dipToPx (getApplicationContext(), 88);
		navigation.setLayoutParams (nav_lp);
		FrameLayout.LayoutParams nav_bg_lp = (FrameLayout.LayoutParams) navigation.getLayoutParams();
		nav_bg_lp.height = Util.dipToPx (getApplicationContext(), 88);
		navigation_background.setLayoutParams (nav_bg_lp);
		// 设置页头页尾的可见性
		int head_vsb = (hasHead ? View.VISIBLE : View.GONE), 
		     nav_vsb = (hasNav ? View.VISIBLE : View.GONE);
		// Only header and navigation visibility is set here; the sub-header keeps its layout
		// visibility.
		header.setVisibility (head_vsb);
		navigation.setVisibility (nav_vsb);
		// 加载页面背景
		stopTask();
		ali = new AsyncLoadImage();
		ali.execute();
		//header动画
		headShowAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
	             Animation.ABSOLUTE, -header.getLayoutParams().height, Animation.ABSOLUTE, 0));
		// Together with the translation just added, this makes the header slide in from one header
		// height above while fading in; the hide set below reverses both.
		headShowAnim.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		headShowAnim.setAnimationListener(showHeadAnimListener);
		headShowAnim.setDuration (ANIM_DURATION);
		headHideAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
	             Animation.ABSOLUTE, 0, Animation.ABSOLUTE,-header.getLayoutParams().height));
		headHideAnim.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		headHideAnim.setAnimationListener(hideHeadAnimListener);
		headHideAnim.setDuration (ANIM_DURATION);
		//footer动画
		footShowAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
	             Animation.ABSOLUTE, navigation.getLayoutParams().height, Animation.ABSOLUTE, 0));
		// The footer mirrors the header from below, but is offset by the navigation height rather
		// than the footer's own height.
		footShowAnim.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		footShowAnim.setAnimationListener(showFootAnimListener);
		footShowAnim.setDuration (ANIM_DURATION);
		footHideAnim.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
	             Animation.ABSOLUTE, 0, Animation.ABSOLUTE, navigation.getLayoutParams().height));
		footHideAnim.addAnimation(new AlphaAnimation(1.0f, 0.0f));
		footHideAnim.setAnimationListener(hideFootAnimListener);
		footHideAnim.setDuration (ANIM_DURATION);
	}
	
	@Override
	public void onResume() {
		// Data is resolved before super.onResume, so subclass code that runs after it sees view,
		// cate and node; when set, viewIndex must be a valid index into M4App.views.
		if (viewIndex > -1 && M4App.views.size() > 0) {
			// 数据索引处理
			view = M4App.views.get(viewIndex);
			// VIEW_MODE_SIMPLE only clears the showingFooter flag; it does not change the footer's
			// visibility.
			if (view != null) {
				// 该视图模式下不显示页脚
				if (view.view_mode == M4View.VIEW_MODE_SIMPLE) showingFooter = false;
				// 借用节点信息
				pines = view.pines;
				nodes = view.nodes;
				// 使用模块
				cates = view.cates;
				// Category lists replace the page's lists only when the page uses categories, a
				// category index was passed and that category exists.
				if (view.use_category && cateIndex > -1 && cates != null) {
					cate = cates.get(cateIndex);
					if (cate != null) {
						// 使用模块节点
						pines = cate.pines;
						nodes = cate.nodes;
					}
				}
				// 节点处理
				int pine_length = (pines != null ? pines.size() : 0);
				// Example: with 3 pines, nodeIndex 1 picks pines[1] and nodeIndex 4 picks
				// nodes[1]; with null pines every index goes to nodes.
				if (nodeIndex > -1) {
					if (nodeIndex < pine_length) node = pines.get(nodeIndex);
					else node = nodes.get(nodeIndex - pine_length);
				}
			}
		}
		// 父类处理
		super.onResume();
		// 友盟组件响应页面处理
		MobclickAgent.onResume (this);
		// 信息监听处理
		if (bindBoardCase) {
			// The receiver is added here and removed in onPause under the same flag, so
			// bindBoardCase must not change while the activity is resumed, since unregistering a
			// receiver that was never registered throws IllegalArgumentException.
			IntentFilter iff = new IntentFilter();
			iff.addAction (BaseActivity.RECEIVER_ACTION);
			registerReceiver (AnimReceiver, iff);
		}
	}
	
	protected void onPause() {
		super.onPause();
		// 友盟组件响应页面处理
		MobclickAgent.onPause (this);
		// 注销监听处理
		if (bindBoardCase) {
			unregisterReceiver (AnimReceiver);
		}
	}
	
	protected void onStart() {
		super.onStart();
		// flurry 启动
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	protected void onStop() {
		// The image task is cancelled so onShow does not run after the activity stops.
		stopTask ();
		super.onStop();
		// flurry 关闭
		FlurryAgent.onEndSession(this);
	}
    
    // 停止异步任务
    private void stopTask () {
    	if (ali != null) {
    		ali.cancel (true);
    		ali = null;
    	}
    }
	
	/**
	 * 设置Section视图
	 * @param layoutID
	 *          视图布局编号
	 */
	public void setSectionView (int layoutID) {
		// With no root given, the layout's own root LayoutParams attributes are not applied when
		// it is added to the section.
		setSectionView (inflater.inflate (layoutID, null, false));
	}

	/**
	 * 往Section上放置布局
	 * @param section_view
	 *          Section布局
	 */
	public void setSectionView (View section_view) {
		// The section's earlier content is removed, so this replaces the section's content rather
		// than adding to it.
		section.removeAllViews();
		section.addView (section_view);
	}
	
	public void goBack (View v) {
		finish();
	}
	
	/**
	 * Toggle闭合页头和页尾，隐藏对应部分之后作用于全屏，反之恢复
	 */
	public void toggleHeaderFooter () {
		// This decides on fullScreen alone; showHeader, hideHeader, showFooter and hideFooter each
		// skip their work if their part is already in the requested state.
		if (fullScreen) showHeaderFooter();
		else hideHeaderFooter();
	}
	
	/**
	 * 显示页头和页尾
	 */
	public void showHeaderFooter () {
		if (fullScreen) {
			// 原来为全屏，显示页头和页尾
			showHeader ();
			showFooter ();
			// 关闭全屏标识
			fullScreen = false;
		}
	}
	
	/**
	 * 隐藏页头和页尾
	 */
	public void hideHeaderFooter () {
		if (!fullScreen) {
			// 原来未全屏，隐藏页头和页尾
			hideHeader ();
			hideFooter ();
			// 打开全屏标识
			fullScreen = true;
		}
	}
	
	/**
	 * Toggle闭合页头
	 */
	public void toggleHeader () {
		if (showingHeader) hideHeader ();
		else showHeader ();
	}
	
	/**
	 * Toggle打开页头
	 */
	public void showHeader () {
		// The flag flips at once while the view only becomes visible when the animation starts, so
		// a second call during the 200 ms animation does nothing.
		if (!showingHeader) {
			if (headShowAnim != null) {
				header.startAnimation(headShowAnim);
			}
			else
				header.setVisibility(View.VISIBLE);
			
			showingHeader = true;
		}
	}
	
	/**
	 * Toggle闭合页头
	 */
	public void hideHeader () {
		// The flag is cleared now, but the header stays visible until the hide animation ends.
		if (showingHeader) {
			if (headHideAnim != null) {
				header.startAnimation(headHideAnim);
			}
			else
			header.setVisibility(View.GONE);
			
			showingHeader = false;
		}
	}
	
	/**
	 * Toggle闭合页尾
	 */
	public void toggleFooter () {
		if (showingFooter) hideFooter ();
		else showFooter ();
	}
	
	/**
	 * Toggle打开页尾
	 */
	public void showFooter () {
		if (!showingFooter) {
			if (footShowAnim != null) {
				footer.startAnimation(footShowAnim);
			}
			else
				footer.setVisibility(View.VISIBLE);
			
			showingFooter = true;
		}
	}
	
	/**
	 * Toggle闭合页尾
	 */
	public void hideFooter () {
		if (showingFooter) {
			if (footHideAnim != null) {
				footer.startAnimation(footHideAnim);
			}
			else
				footer.setVisibility(View.GONE);
			
			showingFooter = false;
		}
	}
	
	// 页面显示触发的处理事件
	public void onShow () {
		// 页面不为空背景定义
		if (view != null) {
			// 存在节点信息时取页面背景，反之取Section背景
			if (nodeIndex > -1 && node != null) {
				// With a resolved node the page background fills the whole screen; otherwise the
				// section background is used at 120 less than the screen height.
				if (view.view_background != null && view.view_background.length() > 0) {
					background.loadImg (
						view.view_background, 
						Util.getScreenWidth(getApplicationContext()), 
						Util.getScreenHeight(getApplicationContext())
					);
				}
			}
			else if (view.section_background != null && view.section_background.length() > 0) {
				background.loadImg (
					view.section_background, 
					Util.getScreenWidth(getApplicationContext()),
					Util.getScreenHeight(getApplicationContext()) - 120
				);
			}
		}
		// 设置Header内容
		if (hasHead) {
			boolean set_flag = false;
			boolean display_flag = true;
			// header title 判断
			try {
				// head_title_image decides the title: a JSON object clears the text, a boolean
				// hides the title view, and the page title is shown only when neither read
				// succeeds. A null view also ends in these catch blocks.
				view.header.getJSONObject("head_title_image");
				header_center.setText ("");
				set_flag = true;
			} catch (Exception e) {
				
			}
			try {
				view.header.getBoolean("head_title_image");
				// INVISIBLE keeps the title's space in the layout.
				header_center.setVisibility (View.INVISIBLE);
				display_flag = false;
			} catch (Exception e) {

			}
			if(set_flag == false && display_flag) {
				header_center.setVisibility (View.VISIBLE);
				header_center.setBackgroundDrawable (null);
				if (view != null)
					header_center.setText (view.title);
			}
			// 头背景更新
			if (view != null) {
				// Header and navigation backgrounds are both requested at the screen width and a
				// height of 120.
				header_background.loadImg (
					view.header_background, 
					Util.getScreenWidth(getApplicationContext()),
					120
				);
			}
		}
		// 设置全局Navigation内容
		if (hasNav) {
			if (view != null) {
				navigation_background.loadImg (
					view.view_navigation_background, 
					Util.getScreenWidth(getApplicationContext()),
					120
				);
			}
		}
	}

    // 异步图片显示
	class AsyncLoadImage extends AsyncTask <Void, Void, Void> {
		/**
		 * The background step does nothing; the task only defers onShow to the main thread, and
		 * cancelling it in stopTask stops onShow from running.
		 */
		@Override
		public Void doInBackground (Void... args) {
			return null;
		}

		@Override
		public void onPostExecute (Void data) {
			BaseActivity.this.onShow();
		}
	}
}
