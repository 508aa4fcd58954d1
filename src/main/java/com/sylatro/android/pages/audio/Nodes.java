/*
 * Builds a full-screen audio detail page: a swipeable pager of artwork for the items passed in the
 * request extra, a header with title and artist, a footer with favorite, share and comment
 * buttons, and transport controls bound to MusicPlayerService. onPreLoad stores the item map, and
 * once the service is connected the items' "mp3" values become its play list, so a pager position
 * and a play-list index refer to the same item. Selecting a page refreshes the shown info and asks
 * the service to play that index. The service reports back through a state listener that swaps the
 * play/pause icon, updates the progress bar and time labels, and moves the pager when it buffers
 * another index. Binding and the comment receiver are set up in init, undone on detach and redone
 * on the next attach.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.services.MusicPlayerService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

/**
 * Expects its Context to be a Base activity: init and the comment handlers cast it to reach the
 * shared header, header_left, header_right, background and navigation views.
 */
public class Nodes extends RelativeLayout  implements Page {
	private  Context context = null;
	private Response response = null;
	private LayoutInflater inflater = null;
	private SeekBar progress = null;
	private ShareButton share = null;
	private FavButton fav = null;
	private BadgeView commentBadge = null;
	private ImageView comment= null;
	private  ImageView more = null;
	private ImageView prev = null;
	private ImageView next = null;
	private ImageView control = null;
	private TextView title = null;
	private TextView artist = null;
	private TextView current_time = null;
	private TextView total_time = null;
	private ViewPager gallery = null;
	private GalleryAdapter adapter = null;
	private CommentReplyView reply = null;
	/**
	 * Request extra whose "items" entry is read as a list of maps keyed mp3, artwork, title,
	 * description, artist, uri, id_v1 and comments; stays null until onPreLoad receives an extra.
	 */
	private HashMap<String,Object> data = null;
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; the seek bar and
	 * control-button handlers call it directly, so they rely on the service being connected before
	 * the user touches them.
	 */
	private MusicPlayerService mMusicPlayerService = null;
	private MusicServiceConnection mMusicServiceConnection = null;
	/**
	 * Kept so that detaching removes the very listener instance that onServiceConnected added.
	 */
	private MusicPlayerService.OnStateChangeListener mOnStateChange = null;

	public Nodes(Context context) {
		super(context);
		this.context = context;
		init();
	}

	/**
	 * Sets neither context nor any view; only the one-argument constructor builds the page.
	 */
	private Nodes(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// 设置未不自动播放下一首
		if (mMusicPlayerService != null) {
			// Once the page leaves the window, the service stops advancing to the next track on
			// its own. Unbinding below stops playback only if no other page is still bound.
			mMusicPlayerService.setIsAutoNext(false);
			// The service may stay bound by another page: this page's listener leaves it now.
			mMusicPlayerService.removeOnStateChangeListener(mOnStateChange);
		}
		// The connection field also acts as the bound-and-registered flag: unbinding and
		// unregistering happen only while it is set, and clearing it lets the next attach bind and
		// register again.
		if (mMusicServiceConnection != null) {
			context.unbindService(mMusicServiceConnection);
			context.unregisterReceiver(commentReceiver);
			mMusicServiceConnection = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// On the first attach init has already bound and registered, so this branch only runs
		// after a detach has cleared the connection.
		if (mMusicServiceConnection == null) {
			mMusicServiceConnection = new MusicServiceConnection();
			context.bindService(new Intent(context, MusicPlayerService.class), mMusicServiceConnection, Context.BIND_AUTO_CREATE);
			context.registerReceiver(commentReceiver, new IntentFilter(CommentReplyView.RECEIVER_ACTION));
		}
	}

	/**
	 * Copies each item's "mp3" value in list order, so index i in the service play list matches
	 * pager position i; both callers run it only once the service is known to be non-null.
	 */
	private void updatePlayList() {
		if (data == null) return;
		ArrayList<HashMap<String,Object>> data_list = (ArrayList<HashMap<String,Object>>)data.get("items");
		if(data_list != null){
			ArrayList<String> playList = new ArrayList<String>();
			for(int i=0;i<data_list.size();i++){
				playList.add((String)data_list.get(i).get("mp3"));
			}
			mMusicPlayerService.setPlayList(playList);
		}
	}

	/**
	 * Restyles the host activity's shared header for this page, then adds the pager, footer,
	 * control bar and reply box, and finally binds the service and registers the receiver.
	 */
	private void init() {
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//初始化标题图片
		FrameLayout.LayoutParams header_lp = (FrameLayout.LayoutParams)((Base)context).header.getLayoutParams();
		header_lp.height = Util.baseXhdpiHeightPx(context,104);
		((Base)context).header.setLayoutParams(header_lp);
		((Base)context).header.setBackgroundResource(R.drawable.audio_detail_header_bg);
		((Base)context).header_background.setVisibility(View.GONE);
		((Base)context).header_right.setVisibility(View.GONE);
		FrameLayout.LayoutParams header_left_lp = (FrameLayout.LayoutParams)((Base)context).header_left.getLayoutParams();
		// Moves the left header button to the right edge, where it shows the close icon.
		header_left_lp.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;
		header_left_lp.rightMargin = Util.baseXhdpiPx(context,28);
		header_left_lp.width = Util.baseXhdpiPx(context,42);
		header_left_lp.height = Util.baseXhdpiPx(context,42);
		((Base)context).header_left.setLayoutParams(header_left_lp);
		((Base)context).header_left.setImageResource(R.drawable.audio_detail_close);
		//设置主页背景颜色为白色
		((Base)context).background.setBackgroundColor(Color.WHITE);

		//设置图片滚动条
		adapter = new GalleryAdapter();
		RelativeLayout.LayoutParams gallery_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Util.baseXhdpiHeightPx(context,750));
		gallery_lp.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		gallery = new ViewPager(context);
		gallery.setOnPageChangeListener(onPageChange);
		gallery.setLayoutParams(gallery_lp);
		// The id is required because the control bar is laid out BELOW R.id.audio_gallery; without
		// it that rule would not resolve.
		gallery.setId(R.id.audio_gallery);
		gallery.setAdapter(adapter);
		addView(gallery);
		//设置标题
		FrameLayout.LayoutParams title_lp = new FrameLayout.LayoutParams(
				Util.baseXhdpiPx(context,500),
				FrameLayout.LayoutParams.WRAP_CONTENT);
		title_lp.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
		title_lp.topMargin = Util.baseXhdpiHeightPx(context,5);
		title = new TextView(context);
		title.setSingleLine(true);
		title.setLayoutParams(title_lp);
		title.setGravity(Gravity.CENTER);
		title.setTextColor(Color.rgb(0x43,0x48,0x53));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
		((Base)context).header.addView(title);
		//设置第二标题
		FrameLayout.LayoutParams artist_lp = new FrameLayout.LayoutParams(
				Util.baseXhdpiPx(context,500),
				FrameLayout.LayoutParams.WRAP_CONTENT);
		artist_lp.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
		artist_lp.bottomMargin = Util.baseXhdpiHeightPx(context,5);
		artist = new TextView(context);
		artist.setSingleLine(true);
		artist.setLayoutParams(artist_lp);
		artist.setGravity(Gravity.CENTER);
		artist.setTextColor(Color.rgb(0x9c,0x9f,0xa6));
		artist.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
		((Base)context).header.addView(artist);

		//初始化底部工具栏
		RelativeLayout.LayoutParams foot_lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				Util.baseXhdpiHeightPx(context,103));
		foot_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		LinearLayout foot_bar = (LinearLayout)inflater.inflate(R.layout.detail_foot_bar, null, false);
		// Referenced by the control bar's ABOVE rule, which squeezes the controls between pager
		// and footer.
		foot_bar.setId(R.id.audio_foot_bar);
		foot_bar.setLayoutParams(foot_lp);
		addView(foot_bar);
		fav = (FavButton)foot_bar.findViewById(R.id.fav);
		share = (ShareButton)foot_bar.findViewById(R.id.share);
		more = (ImageView)foot_bar.findViewById(R.id.more);
		comment = (ImageView)foot_bar.findViewById(R.id.comment);
		comment.setOnClickListener(onCommentClick);
		// The badge is attached to the comment icon and stays hidden until updateComments shows a
		// positive count.
		commentBadge = new BadgeView(context, comment);
		commentBadge.setGravity(Gravity.CENTER);
		commentBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP,8);
		commentBadge.setTextColor(Color.parseColor("#868686"));
		commentBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		commentBadge.setBadgeBackgroundColor(Color.parseColor("#f0f0f0"));
		commentBadge.setBadgeMargin(Util.dipToPx(context,14));
		commentBadge.setMinWidth(Util.dipToPx(context,32));
		commentBadge.setMinHeight(Util.dipToPx(context,24));

		//设置控制按钮
		RelativeLayout audio_control = (RelativeLayout)inflater.inflate(R.layout.audio_control_bar,null);
		RelativeLayout.LayoutParams audio_control_lp =  new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		audio_control_lp.addRule(RelativeLayout.BELOW,R.id.audio_gallery);
		audio_control_lp.addRule(RelativeLayout.ABOVE,R.id.audio_foot_bar);
		// The negative top margin pulls the control bar up so it overlaps the bottom of the pager.
		audio_control_lp.topMargin = Util.baseXhdpiHeightPx(context,-50);
		audio_control.setLayoutParams(audio_control_lp);
		addView(audio_control);
		prev = (ImageView)audio_control.findViewById(R.id.prev);
		prev.setOnClickListener(onClick);
		LinearLayout.LayoutParams prev_lp = (LinearLayout.LayoutParams)prev.getLayoutParams();
		// The width and height read from the inflated layout are passed back through
		// Util.baseXhdpiPx as design values; prev, next and control are scaled the same way.
		prev_lp.width = Util.baseXhdpiPx(context,prev_lp.width);
		prev_lp.height = Util.baseXhdpiPx(context,prev_lp.height);
		prev.setLayoutParams(prev_lp);
		next = (ImageView)audio_control.findViewById(R.id.next);
		next.setOnClickListener(onClick);
		LinearLayout.LayoutParams next_lp = (LinearLayout.LayoutParams)next.getLayoutParams();
		next_lp.width = Util.baseXhdpiPx(context,next_lp.width);
		next_lp.height = Util.baseXhdpiPx(context,next_lp.height);
		next.setLayoutParams(next_lp);
		control = (ImageView)audio_control.findViewById(R.id.control);
		control.setOnClickListener(onClick);
		LinearLayout.LayoutParams control_lp = (LinearLayout.LayoutParams)control.getLayoutParams();
		control_lp.width = Util.baseXhdpiPx(context,control_lp.width);
		control_lp.height = Util.baseXhdpiPx(context,control_lp.height);
		control_lp.leftMargin = Util.baseXhdpiPx(context,control_lp.leftMargin);
		control_lp.rightMargin = Util.baseXhdpiPx(context,control_lp.rightMargin);
		control.setLayoutParams(control_lp);
		progress = (SeekBar)audio_control.findViewById(R.id.progress);
		progress.setOnSeekBarChangeListener(onSeekBarChange);
		current_time = (TextView)audio_control.findViewById(R.id.current_time);
		total_time = (TextView)audio_control.findViewById(R.id.total_time);

		//初始化回复框
		FrameLayout.LayoutParams input_lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// Added beside the navigation bar and kept hidden; opening a comment swaps it in for
		// navigation, and hiding the keyboard swaps it back.
		reply = new CommentReplyView(context);
		reply.setIsHideFun(true);
		reply.setLayoutParams(input_lp);
		reply.setVisibility(View.GONE);
		reply.setOnKeyboardListener(onKeyboard);
		((FrameLayout)((Base)context).navigation.getParent()).addView(reply);

		// 音乐播放服务
		Intent i = new Intent(context, MusicPlayerService.class);
		mMusicServiceConnection = new MusicServiceConnection ();
		context.bindService(i, mMusicServiceConnection, Context.BIND_AUTO_CREATE);

		// 注册一个广播
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CommentReplyView.RECEIVER_ACTION);
		context.registerReceiver(commentReceiver, intentFilter);

	}

	//进度条拖动事件
	private SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}

		// Sends one last seek to where the thumb was released; during the drag itself
		// onProgressChanged has already been seeking.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			mMusicPlayerService.seek(seekBar.getProgress());
		}

		@Override
		public void onProgressChanged(SeekBar seekbar, int seekProgress, boolean fromUser) {
			// The fromUser test keeps the setProgress calls from onProgressUpdate from feeding
			// back into the service as seeks.
			if (fromUser) {
				mMusicPlayerService.seek(seekProgress);
			}
		}
	};

	//按钮点击事件
	private OnClickListener onClick = new OnClickListener() {
		// Prev and next only move the pager; playback then starts through onPageSelected. The
		// control button acts on the item currently shown.
		public void onClick(View v) {
			int position = gallery.getCurrentItem();
			switch (v.getId()) {
				case R.id.prev:{
								   // Clamped at the first item: on position 0, prev leaves
								   // position unchanged and nothing else happens.
								   if(gallery.getCurrentItem()>0){
									   position--;
								   }
							   }break;
				case R.id.next:{
								   // Clamped at the last item: with 3 items and position 2, next
								   // leaves position at 2.
								   if(gallery.getCurrentItem()<adapter.getCount()-1){
									   position++;
								   }
							   }break;
				case R.id.control:{
									  int currentState = mMusicPlayerService.getCurrentState();
									  // State 2 pauses. State 1 does nothing. Any other state
									  // plays the item shown.
									  if (currentState == MusicPlayerService.STATE_PLAYING) {
										  mMusicPlayerService.pause();
									  } else {
										  if (currentState != MusicPlayerService.STATE_BUFFERING) {
											  mMusicPlayerService.play(position);
										  }
									  }
								  }break;
			}
			// A smooth page change fires onPageSelected, which refreshes the info and plays the
			// new position.
			if(position != gallery.getCurrentItem()){
				gallery.setCurrentItem(position,true);
			}
		}
	};

	private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener(){

		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		// Runs on every page change and also directly from onPreLoad; before the service connects,
		// only the shown info is refreshed and nothing is played.
		public void onPageSelected(int selected) {
			initInfo();
			if(mMusicPlayerService != null){
				mMusicPlayerService.play(selected);
			}
		}

		public void onPageScrollStateChanged(int state) {

		}
	};

	//打开评论框
	private OnClickListener onCommentClick = new OnClickListener(){
		// Opens the reply box only if it is hidden, focusing its body so the toggled soft keyboard
		// types into it.
		public void onClick(View v){
			if(reply != null && reply.getVisibility()==View.GONE){
				((Base)context).navigation.setVisibility(View.GONE);
				reply.setVisibility(View.VISIBLE);
				reply.getBodyObject().setFocusableInTouchMode(true);
				reply.getBodyObject().requestFocus();
				InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	};

	//监听键盘事件
	private CommentReplyView.OnKeyboardListener onKeyboard = new CommentReplyView.OnKeyboardListener(){
		public void onShow(){

		}
		// Reverses onCommentClick: the reply box goes away and the navigation bar comes back.
		public void onHide(){
			reply.setVisibility(View.GONE);
			((Base)context).navigation.setVisibility(View.VISIBLE);
		}
	};

	@Override
	public void setData(Response response) {

	}

	@Override
	public void setStyle(Response response) {

	}

	//转换时间
	public String getTimeText(int msec){
		// Works in whole seconds, so leftover milliseconds are dropped and minutes are not capped
		// at 60: 125000 gives "02:05" and 3725000 gives "62:05".
		int second = msec/1000;
		String minute = second / 60 < 10 ? "0"+second / 60:(""+second/60);
		String sec = second % 60 < 10 ? "0"+second % 60:(""+second%60);
		return minute + ":" + sec;
	}

	@Override
	public void onPreLoad(Response response) {
		this.response = response;
		// Passes the request's getSylatroNum value to the reply box before any item data is read.
		reply.setSylatroNum(response.getRequest().getSylatroNum());
		if(response.getRequest().getExtra() != null){
			data = response.getRequest().getExtra();
			// The play list is built here when the service is already bound, and otherwise once it
			// connects. It replaces any list left in the service from earlier.
			if(mMusicPlayerService != null){
				updatePlayList();
			}
			// The "position" query value must be a decimal index into items; if it is missing or
			// not numeric, parseInt throws.
			int position = Integer.parseInt(response.getRequest().getQuery().get("position"));
			gallery.setCurrentItem(position);
			// The pager already sits at item 0, so selecting 0 does not count as a page change and
			// fires no selection callback; the callback is called by hand instead.
			if(position==0)
				onPageChange.onPageSelected(position);
		}else{
			setStyle(response);
			setData(response);
		}

	}

	@Override
	public void onLoadProgress(long time) {

	}

	@Override
	public void onLoadComplete(Response response) {
		this.response = response;
		setStyle(response);
		setData(response);

	}

	@Override
	public void onLoadTimeout(int timeout) {
	}

	@Override
	public void onLoadError(Http.ErrorCode error) {
	}

	/**
	 * Reads the item at the current pager position, so data must be set and the position must be
	 * inside items; the share text joins title and description with a newline.
	 */
	public void initInfo(){
		int position = gallery.getCurrentItem();
		ArrayList<HashMap<String,Object>> data_list = (ArrayList<HashMap<String,Object>>)data.get("items");
		if(data_list != null){
			//初始分享信息
			share.setContent((String)data_list.get(position).get("title")
					+"\n"+(String)data_list.get(position).get("description"));
			//初始收藏
			fav.setData((String)data_list.get(position).get("uri"),(Integer)data_list.get(position).get("id_v1"));
			//初始化评论数
			updateComments((Integer)data_list.get(position).get("comments"));
			//设置评论根节点
			reply.setRootNodeId((Integer)data_list.get(position).get("id_v1"));
			//更新标题
			title.setText((String)data_list.get(position).get("title"));
			//更新第二标题
			artist.setText((String)data_list.get(position).get("artist"));
		}
		//初始化进度条
		progress.setProgress(0);
		if(mMusicPlayerService!=null){
			// Uses whatever track the player currently holds, which may still be the previous one;
			// onPlaying later overwrites the maximum and the total time with the new track's
			// duration.
			int duration = mMusicPlayerService.mPlayer.getDuration();
			progress.setMax(duration);
			total_time.setText(getTimeText(duration));
		}

	}

	//图片库Adpter类
	private class GalleryAdapter extends PagerAdapter{

		/**
		 * Returns 0 while data or its "items" list is absent, so the pager shows no pages until
		 * data arrives.
		 */
		public int getCount(){
			int itemCount = 0;
			if(data == null) return itemCount;
			ArrayList<HashMap<String,Object>> data_list = (ArrayList<HashMap<String,Object>>)data.get("items");
			if(data_list != null) itemCount = data_list.size();
			return itemCount;
		}

		/**
		 * Each page is a new AsyncImageView requested at full screen width and height; a position
		 * past the list end gets an empty view.
		 */
		public View instantiateItem(ViewGroup container,int position){
			AsyncImageView icon = new AsyncImageView(context);
			container.addView(icon);
			ArrayList<HashMap<String,Object>> data_list = (ArrayList<HashMap<String,Object>>)data.get("items");
			if(data_list != null && position<data_list.size())
				icon.loadImg((String)data_list.get(position).get("artwork"),Util.getScreenWidth(context),Util.getScreenHeight(context));
			return icon;
		}

		/**
		 * Releases the image view's resources before removing it, since every page the pager drops
		 * is a view it will recreate later.
		 */
		public void destroyItem(ViewGroup container,int position,Object object){
			((AsyncImageView)object).release();
			container.removeView((View)object);
		}

		/**
		 * The page object returned by instantiateItem is the view itself, so plain identity
		 * decides the match.
		 */
		public boolean isViewFromObject(View view,Object object){
			return view == object;
		}
	}

	// 音乐播放服务链接
	private class MusicServiceConnection implements ServiceConnection {
		/**
		 * Turns auto-advance on, pushes the play list, sets the progress range, and shows the
		 * pause icon if the service is already playing or buffering, as when the page is reopened
		 * during playback.
		 */
		public void onServiceConnected(ComponentName name, IBinder service) {

			mMusicPlayerService = ((MusicPlayerService.MusicServiceBinder)service).getService();
			// 设置自动播放
			mMusicPlayerService.setIsAutoNext(true);
			updatePlayList();
			progress.setMax(mMusicPlayerService.mPlayer.getDuration());
			total_time.setText(getTimeText(mMusicPlayerService.mPlayer.getDuration()));

			int currentState = mMusicPlayerService.getCurrentState();
			if (currentState == MusicPlayerService.STATE_PLAYING || currentState == MusicPlayerService.STATE_BUFFERING) {
				control.setImageResource(R.drawable.audio_pause_icon);
			}
			
			mMusicPlayerService.addOnStateChangeListener(mOnStateChange = new MusicPlayerService.OnStateChangeListener() {
						@Override
						public void onPlaying(int index,int duration) {
							control.setImageResource(R.drawable.audio_pause_icon);
							progress.setMax(duration);
							total_time.setText(getTimeText(duration));
						}
						
						@Override
						public void onPause(int index) {
							control.setImageResource(R.drawable.audio_play_icon);
						}
						
						@Override
						public void onError(int index) {
							control.setImageResource(R.drawable.audio_play_icon);
						}

						@Override
						public void onStop(int index) {
							control.setImageResource(R.drawable.audio_play_icon);
						}

						// Clears both time labels and the progress bar for the new track, and
						// moves the pager when the service starts a different index, for example
						// auto-advancing from 2 to 3.
						@Override
						public void onBuffering(int index) {
							control.setImageResource(R.drawable.audio_pause_icon);
							current_time.setText( "00:00");
							if(progress!=null){
								progress.setProgress(0);
								total_time.setText( "00:00");
							}
							if(index != gallery.getCurrentItem()){
								gallery.setCurrentItem(index);
							}
						}
						
						@Override
						public void onProgressUpdate(int progress) {
							Nodes.this.progress.setProgress(progress);
							current_time.setText( getTimeText(progress));
						}
					});
		}

		/**
		 * Clearing the field stops onPageSelected and initInfo from calling into a service that is
		 * gone.
		 */
		public void onServiceDisconnected(ComponentName name) {
			mMusicPlayerService = null;
		}
	}
	
	// 更新评论数
	private void updateComments(int numComments) {
		// Hides first, so a count of zero or less leaves the badge hidden; 150 shows "99+".
		commentBadge.hide();
		if(numComments > 0){
			commentBadge.setText(String.valueOf(numComments));
			if(numComments > 99){
				commentBadge.setText("99+");
			}
			commentBadge.show();
		}
	}

	// 新发布评论后收到UI更新广播
	private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
		
		// Counts only successful top-level comments: a broadcast flagged isReply or without
		// success leaves the count unchanged.
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null && intent.getExtras().getBoolean("success") && !intent.getExtras().getBoolean("isReply") && data != null) {
				ArrayList<HashMap<String,Object>> data_list = (ArrayList<HashMap<String,Object>>)data.get("items");
				int position = gallery.getCurrentItem();
				// The incremented count is written back into the item map too, so returning to
				// this page through initInfo shows the new total.
				int numComments = (Integer)data_list.get(position).get("comments");
				data_list.get(position).put("comments", numComments+1);
				updateComments(numComments+1);
			}
		}
	};
}
