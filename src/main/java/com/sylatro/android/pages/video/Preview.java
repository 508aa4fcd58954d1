/*
 * Shows a swipeable page of video items taken from the request's extra data, binds the current
 * item's description, comment count, favourite, share and reply bar, and starts playback through
 * LibVLC on ARM devices. onPreLoad stores the response, fills the pager and selects the start
 * item, and onPreviewChange then rebinds everything whenever the selected page changes. Tapping an
 * item's play overlay runs PrepareVideoTask, which collects stream URLs while a progress dialog
 * shows. Two broadcast receivers registered in init are unregistered on detach, and a dimmed
 * overlay hosts a Replies page built on demand.
 */
package com.sylatro.android.pages.video;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.framework.page.PageFactory;
import com.sylatro.android.pages.comment.Replies;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.PreviewList;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.R;

/**
 * The context must be a Base, because init and onPreLoad cast it without checking. The response
 * field is set only in onPreLoad, and onPreviewChange, commentReceiver and goReplyList all read
 * it, so they rely on onPreLoad having run first.
 */
public class Preview extends PreviewList implements Page{

	private Context context = null;
	private Response response = null;
	private FavButton fav = null;
	private ShareButton share = null;
	private CommentReplyView reply = null;
	private ProgressDialog dialog = null;
	/**
	 * Holds only the latest play request; each new tap cancels the previous task before replacing
	 * it.
	 */
	private PrepareVideoTask videoTask = null;
	private Replies replyList = null;
	private BroadcastReceiver dismissReceiver = null;

	/**
	 * A white panel inside the dimmed mask; goReplyList reaches the mask through this view's
	 * parent to show it.
	 */
	private LinearLayout replyListWrap = null;
	
	/**
	 * The request extra, read for its "items" list and its "title".
	 */
	private HashMap<String, Object> data = null;
	
	/**
	 * Field initializers such as commentReceiver and the listeners run before the constructor
	 * body, so they already exist when init registers them.
	 */
	public Preview(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	public Preview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Each receiver is registered once, in init, so these calls pair with it; Android throws
		// IllegalArgumentException when unregistering a receiver that is not registered.
		context.unregisterReceiver(commentReceiver);
		context.unregisterReceiver(dismissReceiver);
	}
	
	private void init(){
		((Base)context).header_background.setImageResource(R.drawable.main_header_bg);
		((Base)context).header_center.setTextColor(Color.parseColor("#353535"));
		((Base)context).background.setBackgroundColor(Color.WHITE);
		
		ImageView shadow = new ImageView(context);
		shadow.setImageResource(R.drawable.main_header_shadow);
		FrameLayout.LayoutParams shadow_lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		// A top margin equal to the header's layout height places the shadow directly under the
		// header in the same FrameLayout.
		shadow_lp.topMargin = ((Base)context).header.getLayoutParams().height;
		((FrameLayout)((Base)context).header.getParent()).addView(shadow, shadow_lp);
		
		// The fixed 640dp height matches the picture height set in onNewItem, so each item's image
		// fills the pager.
		getContentPager().setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPx(context, 640)));
		setOnPreviewNewItemListener(onNewItem);
		setOnPreviewItemClickListener(onItemClick);
		getContentPager().setOnPageChangeListener(onPreviewChange);
		
		setSFText("还没有人评论过");
		
		// The substring test matches any ABI containing "arm", such as "armeabi-v7a" or
		// "arm64-v8a"; for "x86" indexOf returns -1, so VLC is never set up and onDone shows the
		// cannot-play toast instead.
		if(Build.CPU_ABI.indexOf("arm") > -1){
			AudioServiceController.getInstance().bindAudioService(context);
			LibVLC.useIOMX(context);
			try {
				LibVLC.getInstance(context);
			} catch (LibVlcException e) {
				e.printStackTrace();
			}
		}
		
		dialog = new ProgressDialog(context);
		dialog.setTitle("读取视频中...");
		dialog.setMessage("请稍候");
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// The lookup is cancelled too, so its answer starts nothing.
				if(videoTask != null){
					videoTask.cancel();
				}
				if(Build.CPU_ABI.indexOf("arm") > -1){
					AudioServiceController.getInstance().stop();
				}
			}
		});
		
		// The receiver is assigned inside the call so the field holds the exact instance that
		// onDetachedFromWindow unregisters. After a successful append in onDone the dialog stays
		// up until this broadcast arrives or the user cancels it.
		context.registerReceiver(dismissReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if(dialog != null){
					dialog.dismiss();
				}
			}
		}, new IntentFilter("DISMISS"));
		
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CommentReplyView.RECEIVER_ACTION);
		context.registerReceiver(commentReceiver, intentFilter);
		
		
		// Added to the header's parent after the shadow, so the FrameLayout draws it on top of
		// both; "#aa000000" is ARGB black at alpha 170/255, roughly two-thirds opaque.
		LinearLayout replyListMask = new LinearLayout(context);
		((FrameLayout)((Base)context).header.getParent()).addView(replyListMask);
		replyListMask.setBackgroundColor(Color.parseColor("#aa000000"));
		replyListMask.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		replyListMask.setVisibility(View.GONE);
		replyListMask.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
			}
		});
		
		
		replyListWrap = new LinearLayout(context);
		replyListMask.addView(replyListWrap);
		LinearLayout.LayoutParams replyListWrapLp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The 88dp left margin leaves a strip of the mask exposed, and tapping that strip hides
		// the mask.
		replyListWrapLp.leftMargin = Util.dipToPx(context, 88);
		replyListWrap.setLayoutParams(replyListWrapLp);
		replyListWrap.setBackgroundColor(Color.WHITE);
		replyListWrap.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//拦截点击事件，不让遮罩收起
			}
		});
		
		
		setOnReplyClickListener(onReplyClick);
		setOnRepliesWrapClickListener(onRepliesWrapClick);
	}
	
	private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a top-level comment raises the stored count; for a reply the unchanged count is
			// redisplayed. For example, with 3 stored, a new comment stores and shows 4, while a
			// reply shows 3. The size check skips an empty or shorter list, and the (Integer)
			// unboxing needs "comments" to be present.
			if(intent.getExtras() != null && intent.getExtras().getBoolean("success")){
				//评论成功，更新评论数
				int position = getContentPager().getCurrentItem();
				if(getData().size() > position){
	        		HashMap<String, Object> item = getData(position);
	        		int comments = (Integer) item.get("comments");
	        		if(!intent.getExtras().getBoolean("isReply")){
	        			comments++;
		        		item.put("comments", comments);
		        		setData(position, item);
	        		}
	        		
					setComments(comments, response.getRequest().getSylatroNum());
				}
			}
		}
	};
	
	@Override
	public void setData(Response response) {		
	}
	
	@Override
	public void setStyle(Response response) {		
	}
	
	@Override
	public void onPreLoad(Response response) {
		
		this.response = response;

		// The 30000 ms loading tip is hidden in onLoadComplete.
		GeneralTips.getInstance(context).showLoading("加载中...", 30000);
		
		// The section id is parsed with parseInt, so a non-numeric value throws here. The reply
		// view must exist before fav and share are looked up inside it.
		reply = new CommentReplyView(context, response.getRequest().getSylatroNum(), Integer.parseInt(response.getRequest().getSectionId()));
		((Base)context).navigation.addView(reply);
		
		FrameLayout.LayoutParams nav_lp = (FrameLayout.LayoutParams)((Base)context).navigation.getLayoutParams();
		// WRAP_CONTENT lets the reply bar set the navigation height.
		nav_lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		((Base)context).navigation.setLayoutParams(nav_lp);
				
		((Base)context).navigation_background.setVisibility(View.GONE);
		
		fav = (FavButton)reply.findViewById(R.id.fav);
		share = (ShareButton)reply.findViewById(R.id.share);
		
		data = response.getRequest().getExtra();
		// With no extra, the pager stays empty and the title is left unchanged; the later
		// onPageSelected(0) call then does nothing because of its size check.
		if(data != null){
			setData((ArrayList<HashMap<String, Object>>) data.get("items"));
			
			((Base)context).header_center.setText((String) data.get("title"));
		}
		
		int position = 0;
		if(response.getRequest().getQuery().get("position") != null){
			// A non-numeric "position" query value makes parseInt throw.
			position = Integer.parseInt(response.getRequest().getQuery().get("position"));
		}
		getContentPager().setCurrentItem(position);
		
		/**
		 * 如果ViewPager的setCurrentItem没有调用或者值为0
		 * 手动触发onPreviewChange回调
		 */
		if(position == 0){
			onPreviewChange.onPageSelected(0);
		}
	}

	@Override
	public void onLoadProgress(long time) {
	}

	@Override
	public void onLoadComplete(Response response) {
		GeneralTips.getInstance(context).hide();
	}

	@Override
	public void onLoadTimeout(int timeout) {
	}

	@Override
	public void onLoadError(Http.ErrorCode error) {
	}
	
	private OnPreviewNewItemListener onNewItem = new OnPreviewNewItemListener() {
		
		@Override
		public void onNewItem(final ViewGroup content, HashMap<String, Object> data, int position) {
			AsyncImageView picture = (AsyncImageView)content.findViewById(R.id.picture);
			RelativeLayout.LayoutParams picture_lp = (RelativeLayout.LayoutParams) picture.getLayoutParams();
			picture_lp.height = Util.dipToPx(context, 640);
			picture.setLayoutParams(picture_lp);
			
			if(data != null){
				// The thumbnail URL ends in the pixel height, and the same size is passed for both
				// load dimensions; if dipToPx returns 1280 for 640dp, the URL ends in "/1280".
				picture.loadImg(data.get("thumbnail") + "/" + picture_lp.height, picture_lp.height, picture_lp.height);
			}
			
			
			RelativeLayout.LayoutParams play_lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			play_lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			ImageView play = new ImageView(context);
			play.setImageResource(R.drawable.preview_play_large);
			play.setLayoutParams(play_lp);
			play.setId(R.id.preview_play_large);
			play.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(videoTask != null){
						videoTask.cancel();
					}
					videoTask = new PrepareVideoTask();
					videoTask.execute();

				}
			});
			
			// The page view's id is its item index.
			content.setId(position);
			content.addView(play);
		}
	};
	
	private OnPreviewItemClickListener onItemClick = new OnPreviewItemClickListener() {
		
		@Override
		public void onItemClick(ViewPager content, View view, int position) {			
		}
	};
	
	private ViewPager.OnPageChangeListener onPreviewChange = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			// The size check guards an empty or shorter list. Clearing the reply body stops a
			// draft typed for one video from carrying over to the next, and the reply root becomes
			// the new item's "id_v1".
			if(getData().size() > position){
        		HashMap<String, Object> data  = getData(position);
        		
        		setDescription((String) data.get("description"));
        		setComments((Integer) data.get("comments"), response.getRequest().getSylatroNum());
        		
        		fav.setData((String) data.get("uri"), (Integer) data.get("id_v1"));
        		
        		share.setContent(data.get("title") + "\n" + data.get("description"));
        		
        		reply.setRootNodeId((Integer) data.get("id_v1"));
        		reply.setBody("");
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
	
	private class PrepareVideoTask extends AsyncTask{

		private ArrayList<String> media = new ArrayList<String>();
		
		@Override
		public void onPreDo() {
			dialog.show();
		}
		
		@Override
		public void doTask() {
			// media is cleared first, so each run begins with an empty list.
			media.clear();
			
			int position = getContentPager().getCurrentItem();
			
			// A "content_url" gives a single stream; otherwise the item's "id_v1" is looked up, so
			// id 42 requests "/v1/misc/video/lookup/42".
			if(getData(position).get("content_url") != null){
				//数据中已提供视频的真实地址，直接播放
				media.add((String) getData(position).get("content_url"));
			}else{
				//否则从服务器查找播放地址
				String api = "/v1/misc/video/lookup/" + getData(position).get("id_v1");
				
				
				ApiLoader.get(context, api, null, new Http.HttpListener() {
					
					@Override
					public void onTimeout(int timeout, HttpRequestBase request) {
					}
					
					@Override
					public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
					}
					
					@Override
					public void onError(Http.ErrorCode errorCode, Exception exception) {
					}
					
					@Override
					public void onComplete(int statueCode, byte[] result, final HttpResponse response) {
						// Each entry of the JSON "urls" array is appended; if the array is
						// missing, nothing is added.
						JSONArray urls = Util.jsonGetArray(Util.toJSON(new String(result)), "urls");
						if(urls != null){
							for (int i = 0; i < urls.length(); i++) {
								media.add(Util.jarrayGetString(urls, i, null));
							}
						}
					}
				});
			}
		}
		
		@Override
		public void onDone() {
			// A non-empty list is appended to the audio service on ARM, leaving the dialog for the
			// dismiss broadcast; an empty list closes the dialog and shows a load-failure toast.
			if(media.size() > 0){
				if(Build.CPU_ABI.indexOf("arm") > -1){
					AudioServiceController.getInstance().append(media);
				}else{
					Toast.makeText(context, "无法播放视频", Toast.LENGTH_SHORT).show();
				}
			}else{
				dialog.dismiss();
				Toast.makeText(context, "加载视频失败", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private OnReplyClickListener onReplyClick = new OnReplyClickListener() {

		@Override
		public void onReplyClick(View view, int position, HashMap<String, Object> data) {
			// A reply tap opens the list with the keyboard requested ("keyboard" is "1"), while a
			// tap on the replies area sends "0".
			goReplyList(data, true);
		}
	};
	
	private OnRepliesWrapClickListener onRepliesWrapClick = new OnRepliesWrapClickListener() {

		@Override
		public void onRepliesWrapClick(View view, int position, HashMap<String, Object> data) {
			goReplyList(data, false);
		}
	};
	
	private void goReplyList(HashMap<String, Object> data, boolean showKeyboard){
		
		Log.d("Dbg-VideoPreview", "data : " + data);
		
		((ViewGroup)replyListWrap.getParent()).setVisibility(View.VISIBLE);
		
		HashMap<String, String> params = new HashMap<>();
		params.put("version", String.valueOf(response.getRequest().getUriVersion()));
		params.put("sylatro_num", response.getRequest().getSylatroNum());
		// The (Integer) cast needs the comment map to carry an "id", which becomes the board id
		// for the Replies page.
		params.put("board_id", ((Integer) data.get("id")).toString());			
		params.put("board_type", "comment");
		params.put("section_id", "0");
		params.put("section_type", "replies");
		params.put("keyboard", showKeyboard ? "1" : "0");
		
		try {
			// Old views are removed first, so the panel holds only one Replies page. If
			// PageFactory throws, the error is only printed, and the mask stays visible with an
			// empty panel.
			replyListWrap.removeAllViews();
			replyList = (Replies) PageFactory.create((Base) context, params, data);
			replyListWrap.addView(replyList, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
}
