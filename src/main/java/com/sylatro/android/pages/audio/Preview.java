/*
 * Shows a swipeable audio preview page. Each page holds one item from the request's extras, with
 * artwork, a title and artist bar, a large play button and a play/pause control. On attach the
 * view binds MusicPlayerService and gives it a playlist built from each item's "mp3" in data
 * order, so a service index and a pager position name the same item. Service state callbacks find
 * the page whose view id equals that index and update its controls. Selecting a page stops
 * playback and rebinds the comment box, favourite and share buttons to that item. A broadcast
 * receiver keeps the comment count current, and reply taps open a reply list in a dimmed overlay
 * over the host's header area.
 */
package com.sylatro.android.pages.audio;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.framework.page.PageFactory;
import com.sylatro.android.pages.comment.Replies;
import com.sylatro.android.services.MusicPlayerService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.PreviewList;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

/**
 * Every constructor calls init, which casts the context to Base, so this view can only be created
 * inside a Base host.
 */
public class Preview extends PreviewList implements Page{
	private Context context = null;
	private FavButton fav = null;
	private ShareButton share = null;
	private Response response = null;
	private CommentReplyView reply = null;
	private HashMap<String, Object> data = null;
	private MusicPlayerService service = null;
	private MusicServiceConnection connection = null;
	/**
	 * Kept in a field so onDetachedFromWindow can remove exactly the listener this preview added.
	 */
	private MusicPlayerService.OnStateChangeListener onStateChange = null;
	private Replies replyList = null;
	private LinearLayout replyListWrap = null;
	/**
	 * Mirrors the service state reported through onPlaying, onPause and onStop; the control button
	 * reads it to choose between pause and play.
	 */
	private boolean isPlaying = false;

	public Preview(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public Preview(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public Preview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	/**
	 * Playback is stopped before the listener is removed, so the stop callback still reaches this
	 * preview and resets its page.
	 */
	@Override
	protected void onDetachedFromWindow() {
		if (service != null) {
			service.stop();
			// The service may stay bound by another page: this preview's listener leaves it now.
			service.removeOnStateChangeListener(onStateChange);
		}
		// The receiver is registered once in init, which the constructor runs, and is released
		// here.
		context.unregisterReceiver(commentReceiver);
		if (connection != null)
			context.unbindService(connection);
		super.onDetachedFromWindow();
	}

	/**
	 * A new connection is made on each attach, and BIND_AUTO_CREATE starts the service if needed.
	 * The service field stays null until onServiceConnected runs, so play taps before then do
	 * nothing.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Intent i = new Intent(context, MusicPlayerService.class);
		connection = new MusicServiceConnection();
		context.bindService(i, connection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Restyles the host's shared header and background, builds the reply overlay, and wires the
	 * pager and list listeners. It must run before onPreLoad, which relies on the listeners set
	 * here.
	 */
	private void init(){
		((Base) context).header_background.setImageResource(R.drawable.main_header_bg);
		((Base) context).header_center.setTextColor(Color.parseColor("#353535"));
		((Base) context).background.setBackgroundColor(Color.WHITE);
		ImageView shadow = new ImageView(context);
		shadow.setImageResource(R.drawable.main_header_shadow);
		FrameLayout.LayoutParams shadow_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		// The top margin equals the header height, so the shadow starts right below the header.
		shadow_lp.topMargin = ((Base) context).header.getLayoutParams().height;
		((FrameLayout) ((Base) context).header.getParent()).addView(shadow, shadow_lp);
		// The pager is fixed at 640dp, the same height onNewItem gives each picture, so the
		// artwork fills the page.
		getContentPager().setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dipToPx(context, 640)));
		setOnPreviewNewItemListener(onNewItem);
		setOnPreviewItemClickListener(onItemClick);
		getContentPager().setOnPageChangeListener(onPreviewChange);
		setSFText("还没有人评论过");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CommentReplyView.RECEIVER_ACTION);
		// Comment-post results from CommentReplyView arrive as broadcasts with this action and are
		// handled by commentReceiver.
		context.registerReceiver(commentReceiver, intentFilter);

		// Dimmed overlay that hosts the reply list panel
		LinearLayout replyListMask = new LinearLayout(context);
		((FrameLayout) ((Base) context).header.getParent()).addView(replyListMask);
		// The colour has partial alpha, so the page stays dimly visible behind the reply panel.
		replyListMask.setBackgroundColor(Color.parseColor("#aa000000"));
		replyListMask.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Hidden until goReplyList shows it.
		replyListMask.setVisibility(View.GONE);
		replyListMask.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the dimmed area closes the overlay. If the reply list had opened the
				// soft keyboard, it is toggled off too.
				v.setVisibility(View.GONE);
				if(replyList != null && replyList.isShownKeyboard()) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
		replyListWrap = new LinearLayout(context);
		replyListMask.addView(replyListWrap);
		LinearLayout.LayoutParams replyListWrapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The 88dp left margin leaves a strip of the mask uncovered, and a tap there closes the
		// overlay.
		replyListWrapLp.leftMargin = Util.dipToPx(context, 88);
		replyListWrap.setLayoutParams(replyListWrapLp);
		replyListWrap.setBackgroundColor(Color.WHITE);
		// Swallow clicks so they don't reach the mask and close it
		replyListWrap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { }
		});
		setOnReplyClickListener(onReplyClick);
		setOnRepliesWrapClickListener(onRepliesWrapClick);
	}
	
	@Override
	public void setData(Response response) {}
	
	@Override
	public void setStyle(Response response) {}

	/**
	 * Runs before the request loads. It creates the comment/reply bar in the host's navigation
	 * area, fills the pager from the request extras and selects the starting position.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void onPreLoad(Response response) {
		GeneralTips.getInstance(context).showLoading("加载中...", 30000);
		this.response = response;
		// Integer.parseInt throws NumberFormatException if the request's section id is not
		// numeric.
		reply = new CommentReplyView(context, response.getRequest().getSylatroNum(), Integer.parseInt(response.getRequest().getSectionId()));
		((Base) context).navigation.addView(reply);
		FrameLayout.LayoutParams nav_lp = (FrameLayout.LayoutParams) ((Base) context).navigation.getLayoutParams();
		// The navigation area wraps its content so the reply bar keeps its own height.
		nav_lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		((Base) context).navigation.setLayoutParams(nav_lp);
		((Base) context).navigation_background.setVisibility(View.GONE);
		fav = (FavButton) reply.findViewById(R.id.fav);
		share = (ShareButton) reply.findViewById(R.id.share);
		data = response.getRequest().getExtra();
		// With no extras the pager gets no items and the header title is left unchanged.
		if(data != null) {
			setData((ArrayList<HashMap<String, Object>>) data.get("items"));
			((Base) context).header_center.setText((String) data.get("title"));
		}
		// The start position comes from the "position" query value and defaults to 0.
		int position = 0;
		if(response.getRequest().getQuery().get("position") != null) {
			position = Integer.parseInt(response.getRequest().getQuery().get("position"));
		}
		getContentPager().setCurrentItem(position);
		// ViewPager does not fire onPageSelected when the current item is already 0. The call is
		// made by hand here so the first item's comments, favourite and share data get bound.
		if (position == 0)	onPreviewChange.onPageSelected(0);
	}

	@Override
	public void onLoadProgress(long time) {}

	@Override
	public void onLoadComplete(Response response) {
		GeneralTips.getInstance(context).hide();
	}

	@Override
	public void onLoadTimeout(int timeout) {}

	@Override
	public void onLoadError(Http.ErrorCode errorCode) {}
	
	/**
	 * Builds the UI of one pager page from its item map. The position given here is both the
	 * playlist index and, through setId, the page's view id.
	 */
	private OnPreviewNewItemListener onNewItem = new OnPreviewNewItemListener(){
		@Override
		public void onNewItem(ViewGroup content, HashMap<String, Object> item, final int position) {
			final AsyncImageView picture = (AsyncImageView) content.findViewById(R.id.picture);
			RelativeLayout.LayoutParams picture_lp = (RelativeLayout.LayoutParams) picture.getLayoutParams();
			picture_lp.height = Util.dipToPx(context, 640);
			picture.setLayoutParams(picture_lp);
			if (item != null) {
				// The image URL is the artwork value with the pixel height appended. For example,
				// on a device where 640dp is 1280px, the URL becomes artwork + "/1280", loaded at
				// 1280 by 1280.
				picture.loadImg(item.get("artwork") + "/" + picture_lp.height, picture_lp.height, picture_lp.height);
			}
			final RelativeLayout bar = (RelativeLayout) ((Base) context).inflater.inflate(R.layout.audio_preview_bar, null, false);
			// The bar is pinned to the page bottom, and its height is 142 scaled from an xhdpi
			// base.
			RelativeLayout.LayoutParams bar_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.baseXhdpiHeightPx(context, 142));
			bar_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			bar.setLayoutParams(bar_lp);
			content.addView(bar);
			final TextView title = (TextView) bar.findViewById(R.id.title);
			title.setText((String) item.get("title"));
			TextView artist = (TextView) bar.findViewById(R.id.artist);
			artist.setText((String) item.get("artist"));
			// The large play button is centred over the artwork at 172 by 172 scaled units.
			final ImageView play = new ImageView(context);
			RelativeLayout.LayoutParams play_lp = new RelativeLayout.LayoutParams(Util.baseXhdpiPx(context, 172), Util.baseXhdpiPx(context, 172));
			play_lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			play.setImageResource(R.drawable.preview_play_large);
			play.setLayoutParams(play_lp);
			// Swaps the large button for the control bar with the progress reset to 0, then plays
			// this page's playlist index.
			play.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					play.setVisibility(View.GONE);
					((ProgressBar) bar.findViewById(R.id.progress)).setProgress(0);
					bar.findViewById(R.id.control_wrap).setVisibility(View.VISIBLE);
					if(service != null)
						service.play(position);
				}
			});
			// The fixed id lets onPageSelected and onStop find this page's large button again.
			play.setId(R.id.preview_play_large);
			ImageView full = (ImageView) bar.findViewById(R.id.full);
			RelativeLayout.LayoutParams full_lp = (RelativeLayout.LayoutParams) full.getLayoutParams();
			// The width and height set in the layout are treated as xhdpi base values and scaled
			// for this screen.
			full_lp.width = Util.baseXhdpiPx(context, full_lp.width);
			full_lp.height = Util.baseXhdpiPx(context, full_lp.height);
			full.setLayoutParams(full_lp);
			full.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adds the request's identifiers and this page's position to the request's
					// query map, then navigates with the same extras.
					HashMap<String, String> params = response.getRequest().getQuery();
					params.put("version", String.valueOf(response.getRequest().getUriVersion()));
					params.put("sylatro_num", response.getRequest().getSylatroNum());
					params.put("board_id", response.getRequest().getBoardId());
					params.put("board_type", response.getRequest().getBoardType());
					params.put("section_id", response.getRequest().getSectionId());
					params.put("section_type", "nodes");
					params.put("position", String.valueOf(position));
					try{
						Dispatcher.direct(context, params, response.getRequest().getExtra());
					}catch(Exception e){
						
					}
				}
			});
			// The page is later looked up by its position as view id
			content.setId(position);
			// Added after the bar, so the large button is drawn above it.
			content.addView(play);
			picture.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The control bar only toggles once playback UI is active, meaning the large
					// button is hidden.
					if(play.getVisibility() == View.GONE){
						int visible = bar.findViewById(R.id.control_wrap).getVisibility();
						bar.findViewById(R.id.control_wrap).setVisibility(visible == View.GONE ? View.VISIBLE : View.GONE);
					}
				}
			});
			ImageView control = (ImageView) bar.findViewById(R.id.control);
			RelativeLayout.LayoutParams control_lp = (RelativeLayout.LayoutParams) control.getLayoutParams();
			control_lp.width = Util.baseXhdpiPx(context, control_lp.width);
			control_lp.height = Util.baseXhdpiPx(context, control_lp.height);
			control.setLayoutParams(control_lp);
			// Chooses by isPlaying, so the result depends on the last state the service reported.
			control.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(service != null){
						if(isPlaying){
							service.pause();
						}else{
							service.play(position);
						}
						
					}
				}
			});
		}
	};
	
	private OnPreviewItemClickListener onItemClick = new OnPreviewItemClickListener() {
		@Override
		public void onItemClick(ViewPager wrap, View item, int position) {

		}
	};
	
	private ViewPager.OnPageChangeListener onPreviewChange = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// The guard skips positions beyond the loaded data, such as a selection made before
			// items exist.
			if(getData().size() > position){
				HashMap<String, Object> item_data = getData(position);
				// The item's "comments" and "id_v1" values must be Integer, or these casts throw
				// ClassCastException.
				setComments((Integer) item_data.get("comments"), response.getRequest().getSylatroNum());
				fav.setData((String) item_data.get("uri"), (Integer) item_data.get("id_v1"));
				share.setContent(item_data.get("title") +"\n"+ item_data.get("description"));
				reply.setRootNodeId((Integer) item_data.get("id_v1"));
				// The reply box now targets the new item's node and starts with an empty body.
				reply.setBody("");
				ViewPager pager = getContentPager();
				// Finds the page by the id set in onNewItem. This returns null if the pager has
				// not created that page.
				ViewGroup item = (ViewGroup) pager.findViewById(position);
				// Stopping fires onStop for the playing index, which resets that earlier page's
				// controls.
				if(service != null)
					service.stop();
				if (item != null) {
					item.findViewById(R.id.preview_play_large).setVisibility(View.VISIBLE);
					item.findViewById(R.id.control_wrap).setVisibility(View.GONE);
				}
				closeItem(getOpeningItem());
			}
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	private BroadcastReceiver commentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only successful posts count. A new top-level comment raises the stored count by one,
			// for example 4 to 5, and writes the item back. A reply leaves the count unchanged but
			// still refreshes the display.
			if(intent.getExtras() != null && intent.getExtras().getBoolean("success")){
				int position = getContentPager().getCurrentItem();
				if(getData().size() > position){
					HashMap<String, Object> item = getData(position);
					int comments = (Integer) item.get("comments");
					if(!intent.getExtras().getBoolean("isReply")) {
						comments ++;
						item.put("comments", comments);
						setData(position, item);
					}
					setComments(comments, response.getRequest().getSylatroNum());
				}
			}
		}

	};
	
	/**
	 * A reply button opens the reply list with the keyboard requested.
	 */
	private OnReplyClickListener onReplyClick = new OnReplyClickListener(){
		@Override
		public void onReplyClick(View button, int position, HashMap<String, Object> data) {
			goReplyList(data, true);
		}

	};
	
	/**
	 * Tapping the replies area opens the same list without the keyboard.
	 */
	private OnRepliesWrapClickListener onRepliesWrapClick = new OnRepliesWrapClickListener(){
		@Override
		public void onRepliesWrapClick(View button, int position, HashMap<String, Object> data) {
			goReplyList(data, false);
		}
	};
	
	/**
	 * Shows the overlay and puts a fresh replies page for the tapped comment inside it. The
	 * comment's "id" becomes the board id.
	 */
	private void goReplyList(HashMap<String, Object> data, boolean showKeyboard) {
		Log.d("Dev-AudioPreview", "data : " + data);
		((ViewGroup)(replyListWrap.getParent())).setVisibility(View.VISIBLE);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", String.valueOf(response.getRequest().getUriVersion()));
		params.put("sylatro_num", response.getRequest().getSylatroNum());
		params.put("board_id", ((Integer) data.get("id")).toString());
		params.put("board_type", "comment");
		params.put("section_id", "0");
		params.put("section_type", "replies");
		// The flag reaches the replies page as "1" or "0" in the query parameters.
		params.put("keyboard", showKeyboard ? "1" : "0");
		try {
			// The earlier replies page is removed first, so the wrap holds only one replies page
			// at a time, and replyList always refers to the one shown.
			replyListWrap.removeAllViews();
			replyList = (Replies) PageFactory.create((Base) context, params, data);
			replyListWrap.addView(replyList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Connects this preview to the bound music service and registers the callbacks that keep each
	 * page's controls in step with playback.
	 */
	private class MusicServiceConnection implements ServiceConnection{

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((MusicPlayerService.MusicServiceBinder) binder).getService();
			// The play list is built with one entry per item in data order and set whenever the
			// bound service holds a different one, so a playlist index equals a pager position and
			// play(position) plays the shown item.
			ArrayList<String> playList = new ArrayList<String>();
			for(int i = 0; i < getData().size(); i ++) {
				playList.add((String) getData(i).get("mp3"));
			}
			// The list is replaced only when it differs, so an identical playlist the service
			// already holds is not reset.
			if(!playList.equals(service.getPlayList())){
				service.setPlayList(playList);
			}
			// Auto-next is turned off, so playback ends with the current item instead of moving
			// the service to another index.
			service.setIsAutoNext(false);
			// The assignment keeps a reference in onStateChange so onDetachedFromWindow can remove
			// this listener.
			service.addOnStateChangeListener(onStateChange = new MusicPlayerService.OnStateChangeListener(){

				@Override
				public void onBuffering(int index) {
					
				}

				@Override
				public void onError(int index) {
					
				}

				@Override
				public void onPause(int index) {
					// As in every callback here, the service index is used as a view id to find
					// the page. Pages the pager has not created are skipped.
					ViewGroup item = (ViewGroup) getContentPager().findViewById(index);
					if(item != null) {
						((ImageView) item.findViewById(R.id.control)).setImageResource(R.drawable.preview_play_icon);
					}
					isPlaying = false;
				}

				@Override
				public void onPlaying(int index, int duration) {
					ViewGroup item = (ViewGroup) getContentPager().findViewById(index);
					if(item != null) {
						((ImageView) item.findViewById(R.id.control)).setImageResource(R.drawable.preview_pause_icon);
						((ProgressBar) item.findViewById(R.id.progress)).setMax(duration);
					}
					isPlaying = true;
				}

				@Override
				public void onProgressUpdate(int progress) {
					// No index arrives with progress, so the service's current index picks the
					// page.
					ViewGroup item = (ViewGroup) getContentPager().findViewById(service.mCurrentIndex);
					if(item != null) {
						((ProgressBar) item.findViewById(R.id.progress)).setProgress(progress);
					}
				}

				@Override
				public void onStop(int index) {
					ViewGroup item = (ViewGroup) getContentPager().findViewById(index);
					if(item != null) {
						((ImageView) item.findViewById(R.id.control)).setImageResource(R.drawable.preview_play_icon);
						// Resets the page to its start state: controls hidden, large play button
						// shown.
						item.findViewById(R.id.control_wrap).setVisibility(View.GONE);
						item.findViewById(R.id.preview_play_large).setVisibility(View.VISIBLE);
					}
					isPlaying = false;
				}
				
			});
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With connection cleared, onDetachedFromWindow skips unbindService.
			connection = null;
		}
		
	}

}
