/*
 * Shows one comment with its replies: the comment is drawn as the head of a PreviewList, which
 * lists the replies, and a CommentReplyView pinned to the bottom posts new ones. onPreLoad stores
 * the response and then calls setData with the request's extra map, so response is set before
 * setData reads it. While the page is attached, a broadcast receiver bumps the stored reply total
 * after each successful reply and refreshes the list. Tapping a reply's button records its id, and
 * when the keyboard appears the reply view is retargeted to that reply or, if none, to the
 * comment.
 */
package com.sylatro.android.pages.comment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.PreviewList;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.vlc.R;

public class Replies extends RelativeLayout implements Page {
    private Context context = null;
    private PreviewList list = null;
    private Response response = null;
    private CommentReplyView reply = null;
    private RelativeLayout comment = null;
    private TextView commentName = null;
    private TextView commentTime = null;
    private TextView commentContent = null;
    private AsyncImageView commentAvatar = null;
    private HashMap<String, Object> data = null;
    /**
     * Follows the reply view's keyboard callbacks and is exposed through isShownKeyboard().
     */
    private boolean isShownKeyboard = false;
    /**
     * Id of the most recently tapped reply; 0 means new text goes to the comment itself. Reset
     * when the keyboard hides.
     */
    private int replyToReply = 0;

    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Acts only on extras with both success and isReply true, and only once data has been
            // set.
            if (intent.getExtras() != null && intent.getExtras().getBoolean("success") && intent.getExtras().getBoolean("isReply") && data != null) {
                int replies = 0;
                HashMap<String, Object> replies_data = ((HashMap<String, Object>) data.get("replies"));
                // A missing "replies" map counts as 0 and is not created, so the list is told 1
                // while data stays unchanged. Otherwise, for example, a total of 4 becomes 5 in
                // the map and setReplies gets 5.
                if (replies_data != null) {
                    replies = (Integer) replies_data.get("total");
                    replies_data.put("total", replies + 1);
                }
                list.setReplies(replies + 1, response.getRequest().getSylatroNum(), (Integer) data.get("id"));
            }
        }
    };

    public Replies(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private Replies(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void init() {
        comment = (RelativeLayout) ((Base) context).inflater.inflate(R.layout.preview_list_item, null, false);
        commentName = (TextView) comment.findViewById(R.id.name);
        commentTime = (TextView) comment.findViewById(R.id.time);
        commentContent = (TextView) comment.findViewById(R.id.content);
        commentAvatar = (AsyncImageView) comment.findViewById(R.id.avatar);
        RelativeLayout.LayoutParams avatar_lp = (RelativeLayout.LayoutParams) commentAvatar.getLayoutParams();
        // The inflated size and margins are treated as dp numbers and replaced by their pixel
        // values in place, so this conversion must run once per inflated view or the values would
        // be scaled twice.
        avatar_lp.width = Util.dipToPx(context, avatar_lp.width);
        avatar_lp.height = Util.dipToPx(context, avatar_lp.height);
        avatar_lp.topMargin = Util.dipToPx(context, avatar_lp.topMargin);
        avatar_lp.leftMargin = Util.dipToPx(context, avatar_lp.leftMargin);
        commentAvatar.setLayoutParams(avatar_lp);
        RelativeLayout info_wrap = (RelativeLayout) comment.findViewById(R.id.info_wrap);
        RelativeLayout.LayoutParams info_wrap_lp = (RelativeLayout.LayoutParams) info_wrap.getLayoutParams();
        info_wrap_lp.leftMargin = Util.dipToPx(context, info_wrap_lp.leftMargin);
        info_wrap_lp.rightMargin = Util.dipToPx(context, info_wrap_lp.rightMargin);
        info_wrap.setLayoutParams(info_wrap_lp);
        comment.findViewById(R.id.divider).setVisibility(View.GONE);
        comment.findViewById(R.id.function_wrap).setVisibility(View.GONE);
        list = new PreviewList(context);
        // Replaces whatever PreviewList put in its content wrap with this comment view, and
        // setIsHideTop(true) hides the list's top area.
        list.getContentWrap().removeAllViews();
        list.getContentWrap().addView(comment);
        list.setOnReplyClickListener(onReplyClick);
        list.setIsHideTop(true);
        addView(list);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommentReplyView.RECEIVER_ACTION);
        // The receiver is registered with the activity context while the page is attached to a
        // window.
        context.registerReceiver(commentReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the registration in onAttachedToWindow; unregisterReceiver throws
        // IllegalArgumentException for a receiver that isn't registered, so the two calls must
        // stay balanced.
        context.unregisterReceiver(commentReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * Needs response set first, since it reads the sylatro number from it. The map needs String
     * text and avatar values, an Integer "id", and optionally a "replies" map with an Integer
     * "total". Each call adds another reply view.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = data;
        commentName.setText((String) data.get("screen_name"));
        commentTime.setText((String) data.get("created_at"));
        commentContent.setText((String) data.get("body"));
        commentAvatar.loadImg((String) data.get("avatar"), 60, 60);
        int replies = 0;
        if (data != null) {
            HashMap<String, Object> replies_data = ((HashMap<String, Object>) data.get("replies"));
            if (replies_data != null) {
                replies = (Integer) replies_data.get("total");
            }
        }
        int commentId = (Integer) data.get("id");
        list.setReplies(replies, response.getRequest().getSylatroNum(), commentId);
        RelativeLayout.LayoutParams reply_lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // This pins the reply bar to the bottom.
        reply_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        reply = new CommentReplyView(context);
        reply.setIsHideFun(true);
        reply.setLayoutParams(reply_lp);
        reply.setOnKeyboardListener(onKeyboard);
        // The initial reply target is the comment itself, passed as both the comment id and the
        // reply-to id.
        reply.setReplyTo(commentId, String.valueOf(commentId));
        reply.setSylatroNum(response.getRequest().getSylatroNum());
        addView(reply);
    }

    public void setData(Response response) {
    }

    public void setStyle(Response response) {
    }

    public void onPreLoad(Response response) {
        this.response = response;
        GeneralTips.getInstance(context).showLoading(
            "\u52a0\u8f7d\u4e2d...",
            30000
        );
        // The request's extra map carries the comment shown at the top of the page.
        if (response.getRequest().getExtra() != null) {
            setData(response.getRequest().getExtra());
        }
        // Only a "keyboard" query value of "1" opens the keyboard, 750 ms later; toggleSoftInput
        // toggles, so it would close a keyboard that is already open.
        if (response.getRequest().getQuery() != null && "1".equals(response.getRequest().getQuery().get("keyboard"))) {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }, 750);
        }
    }

    /**
     * The loading tip is hidden on the first progress callback; onLoadComplete does nothing.
     */
    public void onLoadProgress(long time) {
        GeneralTips.getInstance(context).hide();
    }

    public void onLoadComplete(Response response) {
    }

    public void onLoadTimeout(int timeout) {
    }

    public void onLoadError(Http.ErrorCode errorCode) {
    }

    private CommentReplyView.OnKeyboardListener onKeyboard = new CommentReplyView.OnKeyboardListener() {
        // Picks the target: replyToReply when a reply was tapped, otherwise the comment id. For
        // example, comment 12 with tapped reply 37 gives setReplyTo(12, "37"), and with no tap
        // setReplyTo(12, "12"); the body is then focused.
        public void onShow() {
            isShownKeyboard = true;
            int commentId = (Integer) data.get("id");
            int replyTo = commentId;
            if (replyToReply > 0) {
                replyTo = replyToReply;
            }
            reply.setReplyTo(commentId, String.valueOf(replyTo));
            reply.getBodyObject().requestFocus();
            reply.getBodyObject().setFocusableInTouchMode(true);
        }
        public void onHide() {
            // Resetting replyToReply here means the next keyboard opening targets the comment
            // unless another reply is tapped first.
            isShownKeyboard = false;
            replyToReply = 0;
        }
    };

    private PreviewList.OnReplyClickListener onReplyClick = new PreviewList.OnReplyClickListener() {
        // This data is the tapped row's map, shadowing the field; its "id" becomes replyToReply,
        // and toggling the keyboard leads to onShow, which uses it.
        public void onReplyClick(View button, int position, HashMap<String, Object> data) {
            replyToReply = (Integer) data.get("id");
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    };

    public boolean isShownKeyboard() {
        return isShownKeyboard;
    }
}
