/*
 * Shows a horizontally paged preview of photos with each photo's description, comments, favourite
 * and share controls, plus an overlay panel for browsing the replies to a comment. Construction
 * styles the host Base activity, adds a header shadow and a hidden dimmed mask holding a white
 * panel, and registers a comment broadcast receiver. onPreLoad puts the reply box in the
 * navigation area, loads the request's extra "items" and selects the starting page. Each page
 * selection then points the description, comments, buttons and reply box at that item. Tapping a
 * picture dispatches to a "nodes" section at that index, and tapping a comment's reply or replies
 * area builds a Replies page inside the mask panel.
 */
package com.sylatro.android.pages.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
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
import android.widget.RelativeLayout;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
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

import org.videolan.vlc.R;

public class Preview extends PreviewList implements Page {

	private Context context = null;

	/**
	 * Both are looked up inside the reply view in onPreLoad, so they are null until then.
	 */
	private FavButton fav = null;
	private ShareButton share = null;

	private Response response = null;

	private CommentReplyView reply = null;
	private Replies replyList = null;
	/**
	 * White panel inside the dimmed mask; goReplyList shows the mask through this view's parent
	 * and swaps a fresh Replies page into it.
	 */
	private LinearLayout replyListWrap = null;

	/**
	 * The request's extra map, holding the "items" list and the header "title".
	 */
	private HashMap<String, Object> data = null;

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
		context.unregisterReceiver(commentReceiver);
	}

	/**
	 * All three constructors run this, and it casts the context to Base, so the view can only be
	 * built inside that activity.
	 */
	private void init() {
		((Base) context).header_background.setImageResource(R.drawable.main_header_bg);
		((Base) context).header_center.setTextColor(Color.parseColor("#353535"));
		((Base) context).background.setBackgroundColor(Color.WHITE);
		
		ImageView shadow = new ImageView(context);
		shadow.setImageResource(R.drawable.main_header_shadow);
		FrameLayout.LayoutParams shadow_lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
		// The shadow is placed just below the header: its top margin is the header's height,
		// inside the frame that holds the header.
		shadow_lp.topMargin = ((Base) context).header.getLayoutParams().height;
		((FrameLayout) ((Base) context).header.getParent()).addView(shadow, shadow_lp);
		
		// The pager is fixed at 640dp tall, the same height onNewItem gives each picture.
		getContentPager().setLayoutParams(
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Util.dipToPx(context, 640)));
		setOnPreviewNewItemListener(onNewItem);
		setOnPreviewItemClickListener(onItemClick);
		getContentPager().setOnPageChangeListener(onPreviewChange);

		setSFText("还没有人评论过");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(CommentReplyView.RECEIVER_ACTION);
		context.registerReceiver(commentReceiver, intentFilter);

		// The mask is a semi-transparent black overlay over the header's frame. Tapping it hides
		// it and, if the reply list reports an open keyboard, toggles the keyboard.
		LinearLayout replyListMask = new LinearLayout(context);
		((FrameLayout)((Base) context).header.getParent()).addView(replyListMask);
		replyListMask.setBackgroundColor(Color.parseColor("#aa000000"));
		replyListMask.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		replyListMask.setVisibility(View.GONE);
		replyListMask.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				view.setVisibility(View.GONE);
				if (replyList != null) {
					if (replyList.isShownKeyboard() == true) {
						((InputMethodManager) context
								.getSystemService(context.INPUT_METHOD_SERVICE))
								.toggleSoftInput(0,
										InputMethodManager.HIDE_NOT_ALWAYS);
					}
				}
			}
		});
		
		replyListWrap = new LinearLayout(context);
		replyListMask.addView(replyListWrap);
		LinearLayout.LayoutParams replyListWrapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The panel leaves 88dp of the mask exposed on the left; tapping that strip closes the
		// overlay.
		replyListWrapLp.leftMargin = Util.dipToPx(context, 88);
		replyListWrap.setLayoutParams(replyListWrapLp);
		replyListWrap.setBackgroundColor(Color.WHITE);
		// This empty listener consumes taps on the panel, so they do not reach the mask's listener
		// and close the overlay.
		replyListWrap.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
			}
		});

		setOnReplyClickListener(onReplyClick);
		setOnRepliesWrapClickListener(onRepliesWrapClick);
	}

	@Override
	public void setData(Response response) {
	}

	@Override
	public void setStyle(Response response) {
	}

	@Override
	public void onPreLoad(Response response) {
		this.response = response;

		// The loading tip shows until onLoadComplete hides it.
		GeneralTips.getInstance(context).showLoading("加载中...", 30000);

		reply = new CommentReplyView(context, response.getRequest()
				.getSylatroNum(), Integer.parseInt(response.getRequest()
				.getSectionId()));
		((Base) context).navigation.addView(reply);
		
		// The navigation area shrinks to wrap the reply box, and its own background is hidden.
		FrameLayout.LayoutParams nav_lp = (FrameLayout.LayoutParams) ((Base) context).navigation
				.getLayoutParams();
		nav_lp.height = LayoutParams.WRAP_CONTENT;
		((Base) context).navigation.setLayoutParams(nav_lp);
		((Base) context).navigation_background.setVisibility(View.GONE);
		
		// The favourite and share buttons used here are the ones inside the reply box.
		fav = (FavButton) reply.findViewById(R.id.fav);
		share = (ShareButton) reply.findViewById(R.id.share);

		data = response.getRequest().getExtra();
		if (data != null) {
			setData((ArrayList<HashMap<String, Object>>) data.get("items"));
			((Base) context).header_center.setText((String) data.get("title"));
		}

		// A missing "position" query value starts at the first item, while "2" opens the third.
		// ViewPager does not report a selection for the page that is already current, so page 0 is
		// selected by hand here.
		int position = 0;
		if (response.getRequest().getQuery().get("position") != null) {
			position = Integer.parseInt(response
					.getRequest()
					.getQuery()
					.get("position"));
		}
		getContentPager().setCurrentItem(position);
		if (position == 0) {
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
	public void onLoadError(Http.ErrorCode errorCode) {
	}

	private OnPreviewNewItemListener onNewItem = new OnPreviewNewItemListener() {
		@Override
		public void onNewItem(ViewGroup content,
				HashMap<String, Object> item, final int position) {
			// Runs for each page the list builds. It fixes the picture at 640dp and loads the
			// item's thumbnail sized to that pixel height, e.g. a 1280-pixel height loads
			// thumbnail + "/1280" at 1280 by 1280.
			AsyncImageView picture = (AsyncImageView) content
					.findViewById(R.id.picture);
			RelativeLayout.LayoutParams picture_lp = (RelativeLayout.LayoutParams) picture
					.getLayoutParams();
			picture_lp.height = Util.dipToPx(context, 640);
			picture.setLayoutParams(picture_lp);
			if (item != null) {
				picture.loadImg(item.get("thumbnail") + "/"
						+ picture_lp.height, picture_lp.height, picture_lp.height);
			}
			picture.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view){
					// Tapping the picture dispatches the current request's identifiers with
					// section_type "nodes", this page's position and the same extra. These match
					// what Nodes.onPreLoad reads: "position" from the query and "items" from the
					// extra.
					HashMap<String, String> params = response.getRequest()
							.getQuery();
					params.put("version", String.valueOf(response
							.getRequest().getUriVersion()));
					params.put("sylatro_num", response.getRequest().getSylatroNum());
					params.put("board_id", response.getRequest()
							.getBoardId());
					params.put("board_type", response.getRequest()
							.getBoardType());
					params.put("section_id", response.getRequest()
							.getSectionId());
					params.put("section_type", "nodes");
					params.put("position", String.valueOf(position));
					try{
						Dispatcher.direct(context, params, response.getRequest()
								.getExtra());
					}catch(Exception ex){}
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
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Ignores positions beyond the loaded items. Otherwise it points every per-photo
			// control at the selected item, clears any unsent reply text and closes whichever item
			// was left open.
			if (getData().size() > position) {
				HashMap<String, Object> item = getData(position);
				setDescription((String) item.get("description"));
				setComments((Integer) item.get("comments"), response
						.getRequest().getSylatroNum());
				fav.setData((String) item.get("uri"),
						(Integer) item.get("id_v1"));
				share.setContent(item.get("title") + "\n"
						+ item.get("description"));
				reply.setRootNodeId((Integer) item.get("id_v1"));
				reply.setBody("");
				
				closeItem(getOpeningItem());
			}
		}
	};

	private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				if (intent.getExtras().getBoolean("success") == true) {
					// The count is tied to the page showing when the broadcast arrives; a position
					// past the loaded items is ignored.
					int position = getContentPager().getCurrentItem();
					if (getData().size() <= position) {
						return;
					}

					HashMap<String, Object> item = getData(position);
					int comments = (Integer) item.get("comments");
					// Only a new top-level comment raises the stored count, e.g. 2 becomes 3 and
					// is written back with setData. A reply leaves the count unchanged, but the
					// comments area is still refreshed.
					if (intent.getExtras().getBoolean("isReply") == false) {
						comments++;
						item.put("comments", comments);
						setData(position, item);
					}

					setComments(comments, response.getRequest()
							.getSylatroNum());
				}
			}
		}
	};
	
	/**
	 * Tapping a comment's reply control opens its reply list with the keyboard requested;
	 * onRepliesWrapClick below opens the same list without it.
	 */
	private OnReplyClickListener onReplyClick = new OnReplyClickListener(){
		@Override
		public void onReplyClick(View object, int position, HashMap<String, Object> data){
			goReplyList(data, true);
		}
	};
	
	private OnRepliesWrapClickListener onRepliesWrapClick = new OnRepliesWrapClickListener(){
		@Override
		public void onRepliesWrapClick(View object, int position, HashMap<String, Object> data){
			goReplyList(data, false);
		}
	};
	
	/**
	 * Shows the mask, then builds a request for the "replies" section of the given comment, with
	 * its Integer "id" as board_id and "1" or "0" as the keyboard flag. Each call removes the
	 * previous Replies page before PageFactory creates a new one, so the panel holds one list at a
	 * time. If creation throws, the stack trace is printed and the mask stays shown with an empty
	 * panel.
	 */
	private void goReplyList(HashMap<String, Object> data, boolean showKeyboard){
		Log.d("Max-PhotoPreview", "data : " + data);
		
		((ViewGroup) replyListWrap.getParent()).setVisibility(View.VISIBLE);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("version", String.valueOf(response.getRequest().getUriVersion()));
		params.put("sylatro_num", response.getRequest().getSylatroNum());
		params.put("board_id", ((Integer) data.get("id")).toString());
		params.put("board_type", "comment");
		params.put("section_id", "0");
		params.put("section_type", "replies");
		params.put("keyboard", showKeyboard == true ? "1" : "0");

		try {
			replyListWrap.removeAllViews();
			replyList = (Replies) PageFactory.create((Base) context,
					params, data);
			replyListWrap.addView(replyList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
