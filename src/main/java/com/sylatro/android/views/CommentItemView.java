/*
 * Builds one comment row in code: an avatar on the left, and to its right the name and time, the
 * body text and a reply button. Under those it nests a CommentListView of the comment's replies. A
 * thin bottom strip acts as a separator, and CommentListView resizes it and hides or shows it.
 * Layout depends on the comment fields, so initLayout must run after comment is set. Width
 * arithmetic uses DeviceInfo pixel conversion against the screen width.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4Comment;

import org.videolan.vlc.R;

public class CommentItemView extends LinearLayout {
	/**
	 * In the units DeviceInfo.conversePX converts from; getItemMinHeight returns the converted
	 * size.
	 */
	public final static int ITEM_MIN_HEIGHT = 64;
	private AsyncImageView avatar = null;
	private TextView name = null, body = null, time = null;
	private LinearLayout wrap = null, right = null;
	private Context context = null;
	private CommentListView replyList = null;
	private CommentListView.OnReplyClickListener onReplyClick = null;
	private String sylatro_num = null;
	/**
	 * Public so CommentListView can resize and toggle the separator, and so reply-click listeners
	 * can reach the button and the comment.
	 */
	public LinearLayout bottom = null;
	public AsyncImageView reply = null;
	public M4Comment comment = null;

	/**
	 * Does not build the layout; the four-argument constructor calls initLayout itself after
	 * setting the fields.
	 */
	private CommentItemView(Context context) {
		super(context);
		this.context = context;
	}

	public CommentItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initLayout();
	}
	
	/**
	 * The fields are assigned before initLayout because it reads comment and onReplyClick and
	 * passes sylatro_num to the nested reply list.
	 */
	public CommentItemView(Context context, String sylatro_num, M4Comment comment, CommentListView.OnReplyClickListener onReplyClick) {
		this(context);
		this.comment = comment;
		this.onReplyClick = onReplyClick;
		this.sylatro_num = sylatro_num;
		initLayout();
	}
	
	public void initLayout() {
		int itemPadding = DeviceInfo.conversePX(context, 10);
		int leftWidth = DeviceInfo.conversePX(context, 40);
		int rightWidth = DeviceInfo.conversePX(context, 40);
		// Middle column width is what remains of the screen after padding and the two side
		// columns; for example, a 720 px screen with 20 px padding and 80 px side columns gives
		// 540 px.
		int midWidth = DeviceInfo.getScreenWidth(context) - itemPadding - leftWidth - rightWidth;
		// Items with replies_total of -1 lose another column plus padding, so the example above
		// shrinks to 540 - 80 - 20 = 440 px.
		if(comment != null && comment.replies_total == -1) {		
			midWidth = midWidth - leftWidth - itemPadding;
		}
		setOrientation(VERTICAL);
		setBackgroundResource(R.drawable.comment_item_shape);

		wrap = new LinearLayout(context);
		wrap.setMinimumHeight(getItemMinHeight(context.getApplicationContext()));
		wrap.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		wrap.setOrientation(HORIZONTAL);
		wrap.setPadding(itemPadding, itemPadding, 0, 0);
		
		avatar = new AsyncImageView(context);
		wrap.addView(avatar, new LinearLayout.LayoutParams(leftWidth, leftWidth));

		right = new LinearLayout(context);
		right.setOrientation(VERTICAL);
		// The right column spans the middle column plus the reply-button column, so the nested
		// reply list below it gets that full width.
		wrap.addView(right, new LinearLayout.LayoutParams(midWidth+rightWidth, LayoutParams.WRAP_CONTENT));
		
		LinearLayout topRight = new LinearLayout(context);
		topRight.setOrientation(HORIZONTAL);
		right.addView(topRight, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		LinearLayout mid = new LinearLayout(context);
		mid.setOrientation(VERTICAL);
		mid.setLayoutParams(new LinearLayout.LayoutParams(midWidth, LayoutParams.WRAP_CONTENT));
		topRight.addView(mid);
		
		reply = new AsyncImageView(context);
		reply.setBackgroundColor(Color.TRANSPARENT);
		reply.setImageResource(R.drawable.comment_reply_btn);
		topRight.addView(reply, new LinearLayout.LayoutParams(rightWidth, rightWidth));
		
		LinearLayout midTop = new LinearLayout(context);
		midTop.setOrientation(HORIZONTAL);
		midTop.setLayoutParams(new LinearLayout.LayoutParams(midWidth, LayoutParams.WRAP_CONTENT));
		mid.addView(midTop);
		
		body = new TextView(context);
		// The body's width is midWidth, and the mid column adds padding on both sides around it.
		mid.setPadding(itemPadding, 0, itemPadding, 0);
		body.setLayoutParams(new LinearLayout.LayoutParams(midWidth, LayoutParams.WRAP_CONTENT));
		mid.addView(body);
		body.setTextColor(Color.parseColor("#353535"));
		body.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
		body.setPadding(0, 0, itemPadding*2, itemPadding);
		
		name = new TextView(context);
		name.setTextColor(Color.parseColor("#898989"));
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		// Name and time both take weight 1, so they split the row equally; the name is cut with an
		// ellipsis instead of wrapping.
		name.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
		midTop.addView(name);
		
		LinearLayout.LayoutParams timeLP = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		timeLP.rightMargin = itemPadding;
		time = new TextView(context);
		time.setTextColor(Color.parseColor("#aeaeae"));
		time.setTextSize(TypedValue.COMPLEX_UNIT_DIP,11);
		time.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		time.setLayoutParams(timeLP);
		time.setPadding(0, 0, itemPadding, 0);
		midTop.addView(time);

		bottom = new LinearLayout(context);
		bottom.setBackgroundResource(R.drawable.comment_item_bottom);
		bottom.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, DeviceInfo.conversePX(context, 2)));
		
		// For the -1 case the separator goes above the content and the row background is removed;
		// otherwise the separator sits below the content.
		if(comment != null && comment.replies_total == -1) {		
			bottom.setBackgroundResource(R.drawable.comment_replies_item_bottom);
			setBackgroundDrawable(null);			

			addView(bottom);
			addView(wrap);
		} else {
			addView(wrap);
			addView(bottom);
		}
		if(comment != null) {
			// Requests a 60 by 60 avatar, with no scaling to the pixel density.
			avatar.loadImg(comment.poster_avatar, 60, 60);
			name.setText(comment.poster_name);
			time.setText(comment.getFormatedTime());
			body.setText(comment.body);
		}
		// Runs last because it appends the reply list into right, under the top row built above.
		buildReplyList();
	}
	
	private void buildReplyList() {
		// Uses comment.replies_total as the list total, so a count of zero or -1 leaves the nested
		// list empty and loads nothing.
		replyList = new CommentListView(this.context, this.sylatro_num, comment.replies_total, comment.id, R.string.api_comment_replies);
		replyList.setOnReplyClickListener(onReplyClick);
		replyList.setRootComment(this);
		// The nested list creates a load bar only when there are more than four replies, so this
		// restyling applies only then.
		if(replyList.loadBar != null) {
			replyList.loadBar.wrap.setBackgroundResource(R.drawable.comment_replies_loadbar_bg);
			replyList.loadBar.bottom.setBackgroundDrawable(null);
		}
		right.addView(replyList, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void addReply(M4Comment comment) {
		replyList.addComment(comment);
		replyList.requestLayout();
	}
	
	/**
	 * Replaces the layout params outright; CommentListView calls this with 2 or 1 converted units,
	 * depending on the list type.
	 */
	public void setBottomHeight(int height) {
		bottom.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, height));		
	}
	
	/**
	 * Static so callers can get the same minimum height without creating a row.
	 */
	public static int getItemMinHeight(Context context) {
		return DeviceInfo.conversePX(context, ITEM_MIN_HEIGHT);
	}
}
