/*
 * Implements the comment page: it reconfigures the hosting Base activity's header, sub-header,
 * navigation bar and section, then waits for the page framework's load callbacks. onPreLoad shows
 * a loading tip, and onLoadComplete builds the CommentListView once and puts a CommentReplyView in
 * the navigation bar. Keyboard state changes reported by the section are debounced through a Timer
 * and handed to a Handler. The Handler slides the sub-header in or out, resizes the navigation bar
 * and the section's bottom padding, and scrolls to the item being replied to. Sent comments and
 * replies come back through onSended and are appended to the list or to the target item.
 */
package com.sylatro.android.pages.comment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.M4Comment;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.CommentItemView;
import com.sylatro.android.views.CommentListView;
import com.sylatro.android.views.CommentLoadBarView;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.SectionLayout;

import java.util.Timer;
import java.util.TimerTask;

import org.videolan.vlc.R;

public class Index extends LinearLayout implements Page {
    private Context context = null;
    private ScrollView scroller = null;
    private CommentReplyView reply = null;
    private LinearLayout comment_wrap = null;
    private CommentLoadBarView loadBar = null;
    private CommentListView commentList = null;
    private KeyboardTask keyboard_task = null;
    /**
     * Timer(true) runs its tasks on a daemon thread, so a pending keyboard task won't keep the
     * process alive; the tasks only post messages to handler, which does all the view work.
     */
    private Timer keyboard_timer = new Timer(true);
    private LinearLayout marsk = null;
    private TranslateAnimation fadeUp = null, fadeDown = null;;
    /**
     * Navigation bar height in pixels, set in init from 88 dp; the handler uses it for the
     * collapsed bar and twice this value while the keyboard is up.
     */
    private int navInitHeight = -1;
    private Response response = null;
    /**
     * KEYBOARD_TASK_DELAY is the Timer delay in milliseconds before a keyboard state is acted on;
     * HEADER_ANIM_DURATION is the sub-header slide time in milliseconds.
     */
    private final static int KEYBOARD_TASK_DELAY = 1, HEADER_ANIM_DURATION = 250;

    public Index(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private Index(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(Response response) {
    }

    public void setStyle(Response response) {
    }

    private void init() {
        //设置头部主标题
        ((Base) context).header_center.setText(context.getString(R.string.comment_header));
        //设置取消按钮
        ((Base) context).sub_header_left.setImageResource(R.drawable.comment_cancel);
        ((Base) context).sub_header_left.setOnClickListener(cancel);
        //设置头部背景
        ((Base) context).sub_header_background.setImageResource(R.drawable.comment_header_bg);
        //设置section_layout的padding.top使section_layout不会被头部遮挡
        ((Base) context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);
        //设置发送按钮
        FrameLayout.LayoutParams rightLP = (FrameLayout.LayoutParams) ((Base) context).sub_header_right.getLayoutParams();
        // The send button's existing layout params are edited in place (130 dp wide, no right
        // margin) and set back so the view picks up the change.
        rightLP.width = Util.widthDipToPx(context, 130);
        rightLP.rightMargin = 0;
        ((Base) context).sub_header_right.setLayoutParams(rightLP);
        ((Base) context).sub_header_right.setBackgroundResource(R.drawable.comment_send);
        ((Base) context).sub_header_right.setOnClickListener(send);
        //设置子头部的滑入滑出动画
        fadeUp = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0 - ((Base) context).sub_header.getLayoutParams().height);
        fadeUp.setDuration(HEADER_ANIM_DURATION);
        fadeUp.setFillBefore(true);
        fadeUp.setFillAfter(false);
        fadeUp.setAnimationListener(fadeUpListener);
        // fadeDown is the reverse slide, from minus the sub-header height down to 0;
        // fadeDownListener makes the sub-header VISIBLE as it starts so the slide is seen.
        fadeDown = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0 - ((Base) context).sub_header.getLayoutParams().height, TranslateAnimation.ABSOLUTE, 0);
        fadeDown.setDuration(HEADER_ANIM_DURATION);
        fadeUp.setFillBefore(true);
        fadeDown.setFillAfter(false);
        fadeDown.setAnimationListener(fadeDownListener);
        //初始化navigation
        ((Base) context).navigation_background.setVisibility(View.GONE);
        // The navigation bar is fixed to this height, and the section gets the same bottom padding
        // so its content isn't covered by the bar; the call reads back the current left, top and
        // right padding so the 88 dp top offset set above is kept.
        navInitHeight = Util.widthDipToPx(context, 88);
        ((Base) context).navigation.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, navInitHeight));
        //设置监听键盘状态变化方法
        ((Base) context).section.setOnKeyboardStateChangeListener(keyboardChange);
        ((Base) context).section.setPadding(((Base) context).section.getPaddingLeft(), ((Base) context).section.getPaddingTop(), ((Base) context).section.getPaddingRight(), navInitHeight);
        //初始化蒙板
        marsk = new LinearLayout(context);
        // marsk gets the cancel listener, so a tap on it only dismisses the keyboard.
        marsk.setOnClickListener(cancel);
        //设置正文部分view
        addView(((Base) context).inflater.inflate(R.layout.comment, null));
        // comment_wrap comes from the inflated comment layout; its direct parent is cast to
        // ScrollView, so the layout must nest comment_wrap straight inside a ScrollView or the
        // cast fails.
        comment_wrap = (LinearLayout) findViewById(R.id.comment_wrap);
        scroller = (ScrollView) comment_wrap.getParent();
        ((Base) context).section_background.setImageResource(R.drawable.comment_list_bg);
        // A decorative icon is inserted at index 1 of the section's parent FrameLayout, drawn
        // above the child at index 0 and below later ones, centred horizontally and pushed down by
        // 250 dp of top padding.
        AsyncImageView bg_icon = new AsyncImageView(context, false);
        bg_icon.setImageResource(R.drawable.comment_list_bg_icon);
        bg_icon.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        ((FrameLayout) ((Base) context).section.getParent()).addView(bg_icon, 1);
        bg_icon.setPadding(0, Util.widthDipToPx(context, 250), 0, 0);
    }

    /**
     * Shows the loading tip with this text and 30000 as its limit argument; onLoadComplete hides
     * it when the list is first built.
     */
    public void onPreLoad(Response response) {
        GeneralTips.getInstance(context).showLoading(
            "\u52a0\u8f7d\u4e2d...",
            30000
        );
    }

    public void onLoadProgress(long time) {
    }

    /**
     * The response is always stored, but the list and reply bar are built only on the first
     * completed load. The "comments" value must be an Integer and the board id a decimal string,
     * or the cast or Integer.parseInt throws.
     */
    public void onLoadComplete(Response response) {
        this.response = response;
        if (commentList == null) {
            commentList = new CommentListView(
                context,
                response.getRequest().getSylatroNum(),
                (Integer) response.getData().get("comments"),
                Integer.parseInt(response.getRequest().getBoardId()),
                R.string.api_node_comments
            );
            comment_wrap.addView(commentList, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            commentList.setOnReplyClickListener(onReplyClick);
            // The reply bar lives in the Base navigation area, not inside this page; reply stays
            // null until this point, and cancel, send and the handler all dereference it.
            reply = new CommentReplyView(context, response.getRequest().getSylatroNum(), Integer.parseInt(response.getRequest().getBoardId()));
            reply.setIsHideFun(true);
            ((Base) context).navigation.addView(reply);
            reply.setOnSendedListener(onSended);
            GeneralTips.getInstance(context).hide();
        }
    }

    public void onLoadTimeout(int timeout) {
    }

    public void onLoadError(Http.ErrorCode errorCode) {
    }

    /**
     * Hides the soft keyboard through the reply body's window token before reply.send(); the
     * result arrives later through onSended.
     */
    public void send() {
        reply.getBody();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(reply.getBodyObject().getWindowToken(), 0);
        reply.send();
    }

    /**
     * Used by the sub-header's left button and by marsk; it only dismisses the soft keyboard.
     */
    OnClickListener cancel = new OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(reply.getBodyObject().getWindowToken(), 0);
        }
    };
    OnClickListener send = new OnClickListener() {
        public void onClick(View v) {
            send();
        }
    };
    /**
     * 监听输入法状态变化事件
     */
    SectionLayout.OnKeyboardStateChangeListener keyboardChange = new SectionLayout.OnKeyboardStateChangeListener() {
        // Debounce: each state change cancels the still-pending task and schedules a new one, so
        // only the last state within the delay reaches the handler. For example, -3 followed by -2
        // within 1 ms cancels the first task and only -2 is handled.
        public void onKeyBoardStateChange(int state) {
            if (keyboard_task != null) {
                keyboard_task.cancel();
            }
            keyboard_task = new KeyboardTask(state);
            keyboard_timer.schedule(keyboard_task, KEYBOARD_TASK_DELAY);
        }
    };
    /**
     * 键盘动作任务
     */
    class KeyboardTask extends TimerTask {
        private int state = -1;

        public KeyboardTask(int state) {
            this.state = state;
        }

        /**
         * Runs on the Timer thread and does no view work itself; it sends the state as the
         * message's what to handler, which runs on the looper of the thread that created the page.
         */
        public void run() {
            Message msg = handler.obtainMessage(state);
            msg.sendToTarget();
        }
    }
    Handler handler = new Handler(){
        public void handleMessage(Message message) {
            switch (message.what) {
                // -2 collapses: the sub-header slides out, the navigation bar returns to
                // navInitHeight, the section's bottom padding matches it, and the reply bar's
                // target is cleared.
                case -2 :
                    ((Base) context).sub_header.startAnimation(fadeUp);
                    ((Base) context).navigation.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, navInitHeight));
                    ((Base) context).section.setPadding(((Base) context).section.getPaddingLeft(), ((Base) context).section.getPaddingTop(), ((Base) context).section.getPaddingRight(), navInitHeight);
                    reply.cancelReply();
                    break;
                // -3 expands: the sub-header slides in and the navigation bar and bottom padding
                // double to make room for the keyboard-side controls. Any other state value is
                // ignored.
                case -3 :
                    ((Base) context).sub_header.startAnimation(fadeDown);
                    ((Base) context).navigation.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, navInitHeight * 2));
                    ((Base) context).section.setPadding(((Base) context).section.getPaddingLeft(), ((Base) context).section.getPaddingTop(), ((Base) context).section.getPaddingRight(), navInitHeight * 2);
                    if (reply.getReplyItem() != null) {
                        // Scrolls so the replied item sits one minimum item height below the
                        // scroller's top edge. For example, a real top of 900 and a minimum height
                        // of 120 scroll to 780.
                        scroller.smoothScrollTo(0, getRealTop(reply.getReplyItem()) - CommentItemView.getItemMinHeight(context));
                        ((Base) context).sub_header_center.setText(context.getString(R.string.comment_reply_header));
                    } else {
                        // With no reply target a plain comment is being written, so the list jumps
                        // to its end and the sub-header shows the comment title.
                        scroller.fullScroll(View.FOCUS_DOWN);
                        ((Base) context).sub_header_center.setText(context.getString(R.string.content_comment_header));
                    }
                    break;
            }
        }
    };

    /**
     * Treats IME_ACTION_SEND as a send; it returns true for every action, so the editor's default
     * handling never runs.
     */
    TextView.OnEditorActionListener onEditAction = new TextView.OnEditorActionListener() {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                send();
            }
            return true;
        }
    };

    CommentListView.OnReplyClickListener onReplyClick = new CommentListView.OnReplyClickListener() {

        // Makes the clicked item the reply target and requests the keyboard implicitly on the
        // reply body; a resulting keyboard change of -3 then scrolls to this item.
        public void onReplyClick(CommentItemView item) {
            reply.setReplyTo(item);
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(reply.getBodyObject(), InputMethodManager.SHOW_IMPLICIT);
        }
    };
    CommentReplyView.OnSendedListener onSended = new CommentReplyView.OnSendedListener() {

        // A null comment changes nothing. TYPE_COMMENT appends to the list; TYPE_REPLY appends
        // under the target item only when one was given; any other type skips both but still
        // resets header_right's top margin to 0.
        public void onSended(int type, M4Comment comment, CommentItemView reply_to) {
            if (comment != null) {
                switch (type) {
                    case CommentReplyView.TYPE_COMMENT:
                        commentList.addComment(comment);
                        break;
                    case CommentReplyView.TYPE_REPLY:
                        if (reply_to != null) {
                            reply_to.addReply(comment);
                        }
                        break;
                }
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((Base) context).header_right.getLayoutParams();
                lp.topMargin = 0;
                ((Base) context).header_right.setLayoutParams(lp);
            }
        }
    };
    Animation.AnimationListener fadeUpListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            ((Base) context).sub_header.setVisibility(View.GONE);
        }
    };
    Animation.AnimationListener fadeDownListener = new Animation.AnimationListener() {

        public void onAnimationStart(Animation animation) {
            ((Base) context).sub_header.setVisibility(View.VISIBLE);
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        }
    };
    /**
     * 计算Item相对于评论列表的实际顶部位置
     */
    private int getRealTop(View v) {
        // Sums getTop up the parent chain until the parent is commentList, giving the item's
        // offset within the list. For example, an item at top 40 inside a wrapper at top 300 in
        // the list gives 340. v must have commentList as an ancestor.
        if (v.getParent() == commentList) {
            return v.getTop();
        } else {
            return v.getTop() + getRealTop((View) v.getParent());
        }
    }
}
