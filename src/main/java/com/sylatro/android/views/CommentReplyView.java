/*
 * Provides the comment entry bar: an inflated layout whose text box sends a new comment on a node,
 * or a reply to a comment, whenever the editor action fires. send checks the body length and a
 * ten-second gap since the last successful send. It then starts a SendTask, which disables the
 * box, posts through M4User in the background and, on the main thread, broadcasts the outcome,
 * notifies the OnSendedListener and resets the box. A reply target set by setReplyTo lasts until
 * cancelReply, which does nothing while a send is running or after a send that ended in a login
 * prompt. Keyboard state changes from the hosting page's section are stored and passed to an
 * OnKeyboardListener.
 */
package com.sylatro.android.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylatro.android.activities.LoginActivity;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.models.M4Comment;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4User;

import java.util.Date;

import org.videolan.vlc.R;

public class CommentReplyView extends LinearLayout {
	
	/**
	 * Action of the broadcast sent after a completed or failed send, with the extras "success",
	 * "isReply" and "body".
	 */
	public static final String RECEIVER_ACTION = "com.sylatro.android.views.CommentReplyView.RECEIVER";
	public static final int TYPE_COMMENT = 0;
	public static final int TYPE_REPLY = 1;
	
	private Context context = null;
	private EditText content = null;
	private LayoutInflater inflater = null;
	private OnSendedListener onSended = null;
	private CommentItemView reply_item = null;
	private String sylatro_num = null;
	private String replyTo = null;
	/**
	 * Milliseconds of the last successful send; 0 lets the first send through at once.
	 */
	private long last_time = 0;
	private int commentId = 0;
	private int send_type = TYPE_COMMENT;
	private int node_id = 0;
	/**
	 * Stays -1 until the first keyboard change arrives, then holds the last raw state.
	 */
	private int keyboard_state = -1;
	/**
	 * Set while a send runs. It is also left set after a send that needs login, so cancelReply
	 * keeps the reply target.
	 */
	private boolean has_start_send = false;
	private boolean isHideFun = false;
	private OnKeyboardListener onKeyboard = null;
	
	public static interface OnKeyboardListener {
		public void onShow();
		public void onHide();
	}
	
	public static interface OnSendedListener {
		public void onSended(int send_type, M4Comment comment, CommentItemView item);
	}
	
	public CommentReplyView(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public CommentReplyView(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public CommentReplyView(Context context, M4Node rootNode) {
		this(context);
		this.setRootNode(rootNode);
	}
	
	public CommentReplyView(Context context, String sylatro_num, int node_id) {
		this(context);
		this.setRootNodeId(node_id);
		this.setSylatroNum(sylatro_num);
	}
	
	/**
	 * The context must be a Base page, whose section reports keyboard changes; any other context
	 * fails the cast.
	 */
	private void init()
	{
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(inflater.inflate(R.layout.comment_reply, this, false));
		// The pages add this view to their bar without layout params: it spans the bar.
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		content = (EditText) this.findViewById(R.id.comment_reply_body);
		content.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action triggers a send, whatever its action id, and returning true
				// consumes the event.
				CommentReplyView.this.send();
				return true;
			}
		});
		
		((Base)context).section.setOnKeyboardStateChangeListener(onKeyboardChange);
		
		View view = this.findViewById(R.id.fav);
		LinearLayout.LayoutParams vlp = (LinearLayout.LayoutParams) view.getLayoutParams();
		// The fav and share sizes from the layout are run through Util.dipToPx and written back,
		// once per construction.
		vlp.width = Util.dipToPx(context, vlp.width);
		vlp.height = Util.dipToPx(context, vlp.height);
		view.setLayoutParams(vlp);
		
		view = this.findViewById(R.id.share);
		vlp = (LinearLayout.LayoutParams) view.getLayoutParams();
		vlp.width = Util.dipToPx(context, vlp.width);
		vlp.height = Util.dipToPx(context, vlp.height);
		view.setLayoutParams(vlp);
	}
	
	public void setRootNode(M4Node node) {
		this.node_id = node.id;
	}
	
	public void setSylatroNum(String sylatro_num) {
		this.sylatro_num = sylatro_num;
	}
	
	public void setIsHideFun(boolean hide) {
		isHideFun = hide;
		findViewById(R.id.fav).setVisibility(View.GONE);
		findViewById(R.id.share).setVisibility(View.GONE);
	}
	
	public void setRootNodeId(int node_id) {
		this.node_id = node_id;
	}
	
	public void reset()
	{
		content.clearFocus();
		content.setEnabled(true);
	}
	
	/**
	 * Ignored when the view or its comment is null. When the clicked comment is itself a reply,
	 * commentId becomes the comment it answered while replyTo keeps the clicked one. For example,
	 * comment 57 with reply_to "12" gives commentId 12 and replyTo "57". In that case reply_item
	 * becomes the root comment of the parent, which must be a CommentListView. A non-numeric
	 * reply_to makes Integer.parseInt throw.
	 */
	public void setReplyTo(CommentItemView view)
	{
		if (view != null && view.comment != null) {
			this.reply_item = view;
			this.send_type = TYPE_REPLY;
			this.commentId = view.comment.id;
			this.replyTo = String.valueOf(commentId);
			if (view.comment.reply_to.length() > 0 && !view.comment.reply_to.equals("0")) {
				this.commentId = Integer.parseInt(view.comment.reply_to);
				this.reply_item = ((CommentListView)this.reply_item.getParent()).getRootComment();
			}
		}
	}
	
	/**
	 * Sets the target by ids only and leaves reply_item as it was, so the listener may get null or
	 * an item from an earlier reply.
	 */
	public void setReplyTo(int commentId, String replyTo)
	{
		this.replyTo = replyTo;
		this.commentId = commentId;
		this.send_type = TYPE_REPLY;
	}
	
	public void cancelReply()
	{
		if (!has_start_send) {
			reply_item = null;
			send_type = TYPE_COMMENT;
		}
	}
	
	// Hook for keyboard state changes; currently does nothing.
	private void toggleFun()
	{
	}
	
	public void setOnKeyboardListener(OnKeyboardListener listener) {
		this.onKeyboard = listener;
	}
	
	public int getKeyboardState() {
		return this.keyboard_state;
	}
	
	public String getBody() {
		return content.getText().toString();
	}
	
	public void setBody(String s)
	{
		content.setText(s);
	}
	
	public int getSendType()
	{
		return this.send_type;
	}
	
	public int getCommentId()
	{
		return this.commentId;
	}
	
	private SectionLayout.OnKeyboardStateChangeListener onKeyboardChange = new SectionLayout.OnKeyboardStateChangeListener() {
		
		@Override
		public void onKeyBoardStateChange(int state) {
			// The state is stored even with no listener set, so getKeyboardState also reports
			// states other than the two forwarded below.
			keyboard_state = state;
			toggleFun();
			if (onKeyboard != null) {
				// -3: keyboard shown, -2: keyboard hidden
				switch(state){
				case -3: onKeyboard.onShow();break;
				case -2: onKeyboard.onHide();break;
				}
			}
		}
	};
	
	public void addTextChangeListener(TextWatcher listener) {
		content.addTextChangedListener(listener);
	}
	
	public EditText getBodyObject() {
		return this.content;
	}
	
	public void setBodyEnable(boolean enable) {
		content.setEnabled(enable);
	}
	
	public void setOnSendedListener(OnSendedListener listener)
	{
		this.onSended = listener;
	}
	
	public void send()
	{
		String body = this.getBody();
		// Length counts UTF-16 chars of the raw text, whitespace included, and must fall in 1 to
		// 140.
		if (body.length() < 1) {
			Toast.makeText(context, "请输入评论内容", Toast.LENGTH_SHORT).show();
		} else if(body.length() > 140) {
			Toast.makeText(context, "评论字数不能超过 140 字.", Toast.LENGTH_SHORT).show();
		} else {
			long time = new Date().getTime();
			// last_time moves only on success, so a failed send can be retried at once; the gap
			// uses wall-clock time.
			if (time - last_time < 10000) {
				Toast.makeText(context, "评论间隔不能少于10秒!", Toast.LENGTH_SHORT).show();
			} else {
				// Set before the task starts, so a cancelReply during the send cannot reset the
				// send type the task reads.
				has_start_send = true;
				(new SendTask()).execute();
			}
		}
	}
	
	public CommentItemView getReplyItem() {
		return this.reply_item;
	}
	
	private class SendTask extends AsyncTask<Void, Void, M4Comment>
	{
		/**
		 * Stays false when the user is not logged in, which routes the null result to the login
		 * branch.
		 */
		private boolean verifyed = false;
		
		@Override
		public void onPreExecute(){
			content.setEnabled(false);
		}
		
		@Override
		public M4Comment doInBackground(Void... params) {
			M4Comment comment = null;
			// A null result covers not logged in, a node or comment id of 0 or less, and a failed
			// call.
			if (M4User.isLogined(context)) {
				verifyed = M4User.verifyAccessToken(context);
				switch(send_type){
				case CommentReplyView.TYPE_COMMENT:
					if (CommentReplyView.this.node_id > 0) {
						comment = M4User.sendComment(context, sylatro_num, CommentReplyView.this.node_id, getBody());
					}
					break;
				case CommentReplyView.TYPE_REPLY:
					if (CommentReplyView.this.commentId > 0) {
						comment = M4User.sendReply(
							context, 
							sylatro_num, 
							CommentReplyView.this.commentId, 
							CommentReplyView.this.replyTo, 
							getBody());
					}
					break;
				}
			}
			return comment;
		}
		
		@Override
		public void onPostExecute(M4Comment comment)
		{
			CommentReplyView.this.has_start_send = false;
			if (comment != null) {
				// The broadcast goes out before setBody clears the text, so its "body" extra holds
				// what was sent.
				broadcastSended(true);
				if (CommentReplyView.this.onSended != null) {
					onSended.onSended(send_type, comment, reply_item);
				}
				// reset re-enables the box disabled in onPreExecute. cancelReply then works
				// because has_start_send was cleared above, returning to plain comment mode.
				setBody("");
				reset();
				cancelReply();
				last_time = (new Date()).getTime();
				
			} else {
				// A failure after the token was verified counts as a real send error. If the token
				// was not verified, the user is sent to log in and the draft and reply target are
				// kept, in a box enabled again for sending once signed in.
				if (verifyed) {
					broadcastSended(false);
					reset();
					cancelReply();
					Toast.makeText(context, "发送失败", Toast.LENGTH_SHORT).show();
					
				} else {
					// The context must be an Activity; the login screen is started with request
					// code 0.
					CommentReplyView.this.has_start_send = true;
					reset();
					((Activity)context).startActivityForResult(
						new Intent(context, LoginActivity.class), 0
					);
				}
			}
		}
	}
	
	public void broadcastSended(boolean success)
	{
		Intent intent = new Intent(RECEIVER_ACTION);
		intent.putExtra("success", success);
		// isReply and body are read when the broadcast is built, not when the send began.
		intent.putExtra("isReply", send_type == CommentReplyView.TYPE_REPLY);
		intent.putExtra("body", getBody());
		context.sendBroadcast(intent);
	}
}
