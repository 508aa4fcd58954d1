/*
 * Shows a full-screen, swipeable gallery of photos and keeps a bar of favourite, share and comment
 * controls in step with the photo on screen. Construction builds the gallery and inflates the bar
 * into the hosting Base activity's navigation area, then registers a comment broadcast receiver.
 * onPreLoad creates the reply box and fills the gallery from the request's extra "items" list. The
 * gallery's selection listener calls updateCurrent, which reads the current item's map to refresh
 * the bar, the comment badge and the reply target. The data list, the gallery index and the reply
 * view are shared by all the listeners, so onPreLoad must run before any selection or click is
 * handled.
 */
package com.sylatro.android.pages.photo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.ShareButton;
import com.sylatro.android.views.ZoomGalleryView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Nodes extends LinearLayout implements Page {

	private Context context = null;

	private Response response = null;

	private LayoutInflater inflater = null;
	private ZoomGalleryView gallery = null;
	private ShareButton share = null;
	private FavButton fav = null;
	private AsyncImageView comment = null;
	private CommentReplyView reply = null;
	private AsyncImageView more = null;
	private BadgeView commentBadge = null;

	/**
	 * One map per photo, in gallery order, so gallery.getCurrentItem() indexes it directly; each
	 * map is read for "uri", "id_v1", "title", "description", "image" and an Integer "comments"
	 * count that the receiver raises in place.
	 */
	private ArrayList<HashMap<String, Object>> data = null;

	/**
	 * The context must be the Base activity, because init casts it to reach navigation and
	 * section_background.
	 */
	public Nodes(Context context) {
		super(context);
		this.context = context;
		this.init();
	}

	private Nodes(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Undoes the registration at the end of init, so broadcasts stop reaching this page once
		// it leaves the window.
		context.unregisterReceiver(commentReceiver);
	}

	private void init() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		gallery = new ZoomGalleryView(context);
		gallery.setOnScrolledListener(onScrolled);
		gallery.setOnSelectedListener(onSelected);
		gallery.setOnItemClickListener(onItemClick);
		addView(gallery, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The detail bar goes into the host's navigation area, so fav, share, comment and more are
		// then looked up there rather than in this layout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		((Base) context).navigation.addView(inflater.inflate(R.layout.photos_detail_bar,
				null, false), lp);

		fav = (FavButton) ((Base) context).navigation.findViewById(R.id.fav);
		share = (ShareButton) ((Base) context).navigation
				.findViewById(R.id.share);
		comment = (AsyncImageView) ((Base) context).navigation
				.findViewById(R.id.comment);
		comment.setOnClickListener(onCommentClick);

		// Anchors a count badge to the comment button; its text is set only through
		// updateComments.
		commentBadge = new BadgeView(context, comment);
		commentBadge.setGravity(Gravity.CENTER);
		commentBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
		commentBadge.setTextColor(Color.parseColor("#868686"));
		commentBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		commentBadge.setBadgeBackgroundColor(Color.parseColor("#f0f0f0"));
		commentBadge.setBadgeMargin(Util.dipToPx(context, 40),
				Util.dipToPx(context, 14));
		commentBadge.setMinWidth(Util.dipToPx(context, 32));
		commentBadge.setMinHeight(Util.dipToPx(context, 24));

		more = (AsyncImageView) ((Base) context).navigation
				.findViewById(R.id.more);

		((Base) context).section_background.setBackgroundColor(Color.BLACK);

		// Successful comment posts are broadcast under this action, and commentReceiver uses them
		// to raise the count of the photo on screen.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter
				.addAction(CommentReplyView.RECEIVER_ACTION);
		context.registerReceiver(commentReceiver, intentFilter);
	}

	/**
	 * Refreshes the bar for the gallery's current photo: the favourite target, the share text
	 * (title and description on two lines), the comment badge, and the node id that new comments
	 * attach to. It does nothing until data is set, and reply must already exist.
	 */
	private void updateCurrent() {
		if (data != null) {
			HashMap<String, Object> item = data.get(gallery.getCurrentItem());
			if (item != null) {
				int comments = (Integer) item.get("comments");
				fav.setData((String) item.get("uri"),
						(Integer) item.get("id_v1"));
				share.setContent(item.get("title") + "\n"
						+ item.get("description"));
				updateComments(comments);
				reply.setRootNodeId((Integer) item.get("id_v1"));
			}
		}
	}

	/**
	 * Hides the badge first, so a count of zero or less leaves it hidden; otherwise it shows the
	 * number with the text capped, e.g. 7 shows "7" and 150 shows "99+".
	 */
	private void updateComments(int comments) {
		commentBadge.hide();
		if (comments > 0) {
			commentBadge.setText(String.valueOf(comments));
			if (comments > 99) {
				commentBadge.setText("99+");
			}
			commentBadge.show();
		}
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

		((Base) context).navigation_background.setVisibility(View.GONE);

		FrameLayout.LayoutParams input_lp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		input_lp.gravity = Gravity.BOTTOM;
		// The reply box sits at the bottom of the frame that holds navigation and stays hidden
		// until the comment button is tapped. It is created before the gallery is filled because
		// updateCurrent writes into it.
		reply = new CommentReplyView(context, response.getRequest()
				.getSylatroNum(), Integer.parseInt(response.getRequest()
				.getSectionId()));
		reply.setIsHideFun(true);
		reply.setLayoutParams(input_lp);
		reply.setVisibility(View.GONE);
		reply.setOnKeyboardListener(onKeyboard);
		((FrameLayout) ((Base) context).navigation.getParent()).addView(reply);

		if (response.getRequest().getExtra() != null) {
			data = (ArrayList<HashMap<String, Object>>) response.getRequest()
					.getExtra().get("items");
			if (data != null) {
				// Each photo is added under its uri plus "_image" with its "image" URL, so gallery
				// positions stay equal to list indexes.
				for (int i = 0; i < data.size(); i++) {
					gallery.addUrl(data.get(i).get("uri") + "_image",
							(String) data.get(i).get("image"));
				}
			}
			if (response.getRequest().getQuery() != null) {
				// The starting index arrives as a string in the query, e.g. "3" opens the fourth
				// photo. For position 0 this code calls updateCurrent itself; other positions rely
				// on the gallery's selection listener.
				int position = Integer.parseInt((String) response.getRequest()
						.getQuery().get("position"));
				gallery.setCurrentItem(position);
				if (position == 0) {
					updateCurrent();
				}
			}
		} else {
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
	public void onLoadError(Http.ErrorCode errorCode) {
	}

	/**
	 * Any scroll of the gallery hides the host's header and footer, so the photo has the whole
	 * screen.
	 */
	private ZoomGalleryView.OnScrolledListener onScrolled = new ZoomGalleryView.OnScrolledListener() {
		@Override
		public void onScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			((Base) context).hideHeaderFooter();
		}

		@Override
		public void onScrollChanged(int l) {
		}
	};

	private ZoomGalleryView.OnSelectedListener onSelected = new ZoomGalleryView.OnSelectedListener() {
		@Override
		public void onSelected(int position) {
			// If the reply box is open, changing photo toggles the soft keyboard. The draft is
			// then cleared so text typed for one photo is not posted to the next, and
			// updateCurrent points the reply at the new photo.
			if (reply.getVisibility() == View.VISIBLE) {
				((InputMethodManager) context
						.getSystemService(context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
			reply.setBody("");
			updateCurrent();
		}
	};

	private ZoomGalleryView.OnItemClickListener onItemClick = new ZoomGalleryView.OnItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			// A tap on a photo toggles the soft keyboard if the reply box is open, then shows or
			// hides the host's header and footer.
			if (reply.getVisibility() == View.VISIBLE) {
				((InputMethodManager) context
						.getSystemService(context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
			((Base) context).toggleHeaderFooter();
		}
	};

	private View.OnClickListener onCommentClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Swaps the navigation bar for the reply box, focuses its text field and toggles the
			// soft keyboard. Nothing happens before onPreLoad has created the box, or while it is
			// already open.
			if (reply != null && reply.getVisibility() == View.GONE) {
				((Base) context).navigation.setVisibility(View.GONE);

				reply.setVisibility(View.VISIBLE);
				reply.getBodyObject().setFocusableInTouchMode(true);
				reply.getBodyObject().requestFocus();

				((InputMethodManager) context
						.getSystemService(context.INPUT_METHOD_SERVICE))
						.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	};

	private CommentReplyView.OnKeyboardListener onKeyboard = new CommentReplyView.OnKeyboardListener() {
		@Override
		public void onShow() {
		}

		@Override
		public void onHide() {
			// When the keyboard goes away, the reply box closes and the navigation bar returns,
			// undoing onCommentClick.
			reply.setVisibility(View.GONE);
			((Base) context).navigation.setVisibility(View.VISIBLE);
		}
	};

	private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getExtras() != null) {
				// Only successful posts that are not replies to another comment add to the count.
				// E.g. a photo with 4 comments is stored back as 5, so a later return to it keeps
				// the new count, and the badge updates at once.
				if (intent.getExtras().getBoolean("success") == true) {
					if (intent.getExtras().getBoolean("isReply") == false && data != null) {
						int position = gallery.getCurrentItem();
						int comments = (Integer) data.get(position).get(
								"comments");
						data.get(position).put("comments", comments + 1);
						updateComments(comments + 1);
					}
				}
			}
		}
	};

}
