/*
 * Shows a swipeable series of article previews inside a host Base activity, with a comment bar
 * holding favorite and share buttons below it and a dimmed overlay that opens a comment's replies.
 * Construction restyles the host header and builds the hidden overlay. onPreLoad then creates the
 * comment bar and may show items carried in the request, and onLoadComplete applies the board
 * theme and the loaded items. Each page selection points the comment bar, favorite and share
 * buttons at the shown article, so fav, share and reply must exist, that is onPreLoad must have
 * run, before items are set. A comment broadcast updates the shown article's count while the view
 * is attached.
 */
package com.sylatro.android.pages.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.framework.page.PageFactory;
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.comment.Replies;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.PreviewList;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Preview extends PreviewList implements Page {
  /**
   * Board position read from the request's board_position; the default -1 keeps setStyle from
   * applying any board theme.
   */
  private int boardIndex = -1;
  /**
   * Must be a Base activity, since the code casts it to Base to reach the shared header,
   * navigation, background and inflater views.
   */
  private Context context = null;
  /**
   * Latest page response, set in onPreLoad and again in setData; the click, selection and
   * broadcast handlers read its request query and sylatro number.
   */
  private Response response = null;
  /**
   * Found inside the comment bar in onPreLoad, like share below, and repointed at each selected
   * article.
   */
  private FavButton fav = null;
  private ShareButton share = null;
  /**
   * Replies page currently shown in the overlay, replaced every time goReplyList runs.
   */
  private Replies replyList = null;
  private CommentReplyView reply = null;
  /**
   * White panel inside the dimming mask that hosts the replies page; its parent is the mask
   * itself.
   */
  private LinearLayout replyListWrap = null;
  
  /**
   * Each constructor records the context and runs init, so the host header is restyled as soon as
   * the view exists.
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
    // Undoes the registration made in init, so comment broadcasts stop reaching a detached view.
    context.unregisterReceiver(commentReceiver);
  }

  private void init() {
    ((Base)context).header_background.setImageResource(R.drawable.main_header_bg);
    ((Base)context).header_center.setTextColor(Color.parseColor("#353535")); 

    ImageView shadow = new ImageView(context);
    shadow.setImageResource(R.drawable.main_header_shadow);
    FrameLayout.LayoutParams shadow_lp = new FrameLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
    // The shadow's top margin equals the header height, placing it just below the header in the
    // header's parent frame.
    shadow_lp.topMargin = ((Base)context).header.getLayoutParams().height;
    ((FrameLayout)((Base)context).header.getParent()).addView(shadow, shadow_lp);

    ((Base)context).background.setBackgroundColor(Color.WHITE);
    ((Base)context).header_left.setVisibility(View.GONE);
    
    ((Base)context).sub_header.removeView(((Base)context).sub_header_right);
    ((Base)context).header.addView(((Base)context).sub_header_right);
    // The see-all button moves from the sub-header into the header and is resized to 148 by 54 dp
    // with a 6 dp left margin.
    FrameLayout.LayoutParams sub_right_lp = (FrameLayout.LayoutParams) ((Base)context).sub_header_right.getLayoutParams();
    sub_right_lp.width = Util.dipToPx(context, 148);    
    sub_right_lp.height = Util.dipToPx(context, 54);
    sub_right_lp.leftMargin = Util.dipToPx(context, 6);
    // Adding the two gravity constants acts like OR because LEFT and CENTER_VERTICAL occupy
    // separate bits.
    sub_right_lp.gravity = Gravity.LEFT + Gravity.CENTER_VERTICAL;
    ((Base)context).sub_header_right.setText(context.getString(R.string.preview_article_see_all));
    ((Base)context).sub_header_right.setLayoutParams(sub_right_lp);
    ((Base)context).sub_header_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    ((Base)context).sub_header_right.setTextColor(Color.parseColor("#6e7178"));
    ((Base)context).sub_header_right.setBackgroundResource(R.drawable.article_preview_to_detail_bg);
    ((Base)context).sub_header_right.setOnClickListener(seeAllClick);
    
    // The pager gets a fixed height of 600 dp rather than filling its parent.
    getContentPager().setLayoutParams(new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, Util.dipToPx(context, 600)));
    getContentPager().setBackgroundColor(Color.TRANSPARENT);
    setOnPreviewNewItemListener(onNewItem);
    getContentPager().setOnPageChangeListener(onPreviewChange);
    setSFText(context.getString(R.string.preview_article_no_comment));
    
    // Listens for CommentReplyView.RECEIVER_ACTION, which commentReceiver handles.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(CommentReplyView.RECEIVER_ACTION);
    context.registerReceiver(commentReceiver, intentFilter);
    
    // Dimming overlay over the whole host frame, added after the header so it draws on top; it
    // stays hidden until goReplyList shows it.
    LinearLayout replyListMask = new LinearLayout(context);
    ((FrameLayout)((Base)context).header.getParent()).addView(replyListMask);
    // Black with alpha 0xaa, about 170 of 255, so roughly two thirds opaque.
    replyListMask.setBackgroundColor(Color.parseColor("#aa000000"));
    replyListMask.setLayoutParams(new FrameLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    replyListMask.setVisibility(View.GONE);
    // A tap on the visible dimmed area closes the overlay and, when the replies page reports the
    // keyboard open, hides it too.
    replyListMask.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        v.setVisibility(View.GONE);
        
        if (replyList != null && replyList.isShownKeyboard()) {
          InputMethodManager m = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
          // toggleSoftInput flips the keyboard state, which is why it runs only when the keyboard
          // is known to be shown.
          m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
      }
    });
    
    replyListWrap = new LinearLayout(context);
    replyListMask.addView(replyListWrap);
    LinearLayout.LayoutParams replyListWrapLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // The 88 dp left margin leaves a dimmed strip on the left whose taps reach the mask and close
    // it.
    replyListWrapLp.leftMargin = Util.dipToPx(context, 88);
    replyListWrap.setLayoutParams(replyListWrapLp);
    replyListWrap.setBackgroundColor(Color.WHITE);
    // swallow clicks so the mask behind does not close
    replyListWrap.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { }
    });
    
    // These PreviewList hooks fire when a comment's reply button or its replies area is tapped;
    // both open the overlay.
    setOnReplyClickListener(onReplyClick);
    setOnRepliesWrapClickListener(onRepliesWrapClick);
  }
  
  private OnClickListener seeAllClick = new OnClickListener() {
    public void onClick(View v) {
      String from = response.getRequest().getQuery().get("from");
      // A "from" value that is present and not "sylatro" means the preview was opened from outside,
      // so it navigates on to the full article; otherwise closing the page returns to the listing
      // it came from.
      if (from != null && !"sylatro".equals(from)) {
        // The position comes from the tag that onNewItem puts on the see-all strip.
        int current = (Integer) v.getTag();
        HashMap<String, String>  params = response.getRequest().getQuery();
        params.put("version", String.valueOf(response.getRequest().getUriVersion()));
        params.put("sylatro_num", response.getRequest().getSylatroNum());
        params.put("board_id", response.getRequest().getBoardId());
        params.put("board_type", response.getRequest().getBoardType());
        params.put("section_type", "nodes");
        // The full article page is addressed by the item's id_v1 value as its section id.
        params.put("section_id", ((Integer) getData(current).get("id_v1")).toString());
        params.put("position", String.valueOf(current));
  
        try {
          // Opens the full article with these params and the current response data; any failure is
          // dropped and the preview stays.
          Dispatcher.direct(context, params, response.getData());
        } catch (Exception e) {
        }
      } else {
        ((Base)context).finish();
      }
    }
  };
  
  private OnPreviewNewItemListener onNewItem = new OnPreviewNewItemListener() {
    // Builds one pager page into container: a scrolling article view inflated from article_detail
    // plus a see-all strip pinned to the bottom.
    public void onNewItem(ViewGroup container, HashMap<String, Object> item, int position) {
      ScrollView wraper = (ScrollView) ((Base)context).inflater.inflate(R.layout.article_detail, null, false);
      TextView title = (TextView) wraper.findViewById(R.id.title);
      TextView publish = (TextView) wraper.findViewById(R.id.publish);
      WebView content = (WebView) wraper.findViewById(R.id.content);
      
      // Long presses are disabled, and a tap on the article body goes through seeAllClick like the
      // see-all strip.
      content.setLongClickable(false);
      content.setOnClickListener(seeAllClick);
      content.getSettings().setDefaultFontSize(17);
      content.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
      content.getSettings().setLayoutAlgorithm(  WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

      title.setText((String) item.get("title"));
      publish.setText(Util.formatTimeString((String) item.get("published_at"), "yyyy-MM-dd HH:mm")); 
      String css = "<link rel=\"stylesheet\" media=\"screen\" href=\"" + item.get("css") + "\">";
      String body = (String) item.get("body");
      // CSS width in pixels is screen width divided by density; for example 720 px at density 2.0
      // gives a 360 px body.
      String style = "<style type=\"text/css\">body{width:" + 
          (int) (Util.getScreenWidth(context) / Util.getScreenDensity(context)) + "px;}</style>"; // fit the body to the screen width
      if (body != null) {
        // A body holding both escaped brackets is treated as escaped markup and unescaped first,
        // so "&lt;p&gt;Hi&lt;/p&gt;" becomes "<p>Hi</p>" before wrapping.
        if ( (body.indexOf("&lt;") != -1) && (body.indexOf("&gt;") != -1) ){
          body = Html.fromHtml(body).toString();
        }
        // A null body is not wrapped and is passed to the WebView as null.
        body = "<!DOCTYPE html><html><head>" + css + style + "</head><body>" + body + "</body></html>";
      }

      content.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);

      // The scrolling view's id is set to its page position.
      wraper.setId(position);
      
      RelativeLayout.LayoutParams see_all_lp = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      see_all_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      
      TextView see_all = new TextView(context);
      // seeAllClick reads this tag as the article position.
      see_all.setTag(position);
      see_all.setText("查看全文");
      see_all.setTextColor(Color.GRAY);
      see_all.setLayoutParams(see_all_lp);
      see_all.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
      see_all.setOnClickListener(seeAllClick);
      see_all.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);
      see_all.setBackgroundResource(R.drawable.article_preview_see_all);
      see_all.setPadding(0, 0, 0, Util.heightDipToPx(context, 26));
      // The container may already hold an earlier page, so it is emptied before the new views are
      // added.
      container.removeAllViews();
      container.addView(wraper);
      container.addView(see_all);
    }
  };
  
  private ViewPager.OnPageChangeListener onPreviewChange = new ViewPager.OnPageChangeListener() {
    public void onPageScrollStateChanged(int state) { }
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    // Runs on swipes and is also called directly for position 0; out-of-range positions and null
    // items are ignored.
    public void onPageSelected(int current) {
      if (getData().size() > current) {
        HashMap<String, Object> item = getData(current);
        if (item != null) {
          // Refreshes the shown comment count for this article under the request's sylatro number.
          setComments((Integer) item.get("comments"), response.getRequest().getSylatroNum());
          fav.setData((String) item.get("uri"), (Integer) item.get("id_v1"));
          share.setContent(item.get("title") + "\n" + item.get("description"));
          // New comments posted from the bar attach to the selected article's id_v1.
          reply.setRootNodeId((Integer)item.get("id_v1"));
          reply.setBody("");    // clear comment text
          // Asks the list to close whichever comment item is currently open.
          closeItem(getOpeningItem());
        }
      }
    }
  };
  
  private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      // Broadcasts without extras or without a true success flag are ignored.
      if (intent.getExtras() == null || !intent.getExtras().getBoolean("success")) return;
      
      // The comment belongs to the article on the pager's current page.
      int position = getContentPager().getCurrentItem();
      if (getData().size() > position) {
        HashMap<String, Object> item = getData(position);
        int comments = (Integer) item.get("comments");
        // Only a top-level comment raises the stored count, e.g. 4 becomes 5 and is written back;
        // a reply leaves the count and only refreshes the display.
        if (!intent.getExtras().getBoolean("isReply")) {
          comments++;
          item.put("comments", comments);
          setData(position, item);
        }
        setComments(comments, response.getRequest().getSylatroNum());
      }
    }
  };
  
  @SuppressWarnings("unchecked")
  public void setData(Response response) {
    // Items come from the loaded data's items list and the header title from its title.
    this.response = response;
    if (response.getData() != null) {
      setData( (ArrayList<HashMap<String, Object>>) response.getData().get("items"));
      ((Base)context).header_center.setText((String) response.getData().get("title"));
      int position = 0;
      // The starting page comes from the query's position value, defaulting to 0; a non-numeric
      // value makes parseInt throw.
      if (response.getRequest().getQuery().get("position") != null) {
        position = Integer.parseInt(response.getRequest().getQuery().get("position"));
      }
      getContentPager().setCurrentItem(position);
      // Moving to item 0 while already there does not fire onPageSelected, so the selection
      // handler is called directly to fill the comment bar.
      if (position == 0) onPreviewChange.onPageSelected(0);
    }
  }

  @Override
  public void setStyle(Response response) {
    // A theme applies only when boardIndex lies between 1 and the last board position.
    if (boardIndex > 0 && boardIndex < M4App.boards.size()) {
      String boardId = (String) M4App.boards.get(boardIndex).get("id");
      // The theme's detail_header_text picks colour text, a hidden title, or an image title.
      String header_text = M4App.themes.get(boardId).get("detail_header_text");
      if ("color".equals(header_text)) {
        ((Base)context).header_center.setTextColor(
            Color.parseColor(M4App.themes.get(boardId).get("detail_header_text_color")));
        ((Base)context).header_center.setText((String) response.getData().get("title"));
      } else if ("hidden".equals(header_text)){
        ((Base)context).header_center.setVisibility(View.GONE);
      } else if ("image".equals(header_text)) {
        // The title image loads asynchronously at screen width by 88 dp and becomes the title
        // background once it arrives.
        ImageLoader.get(M4App.themes.get(boardId).get("detail_header_text_image"),
            null, Util.getScreenWidth(context), Util.dipToPx(context, 88),
            new ImageLoader.OnLoadListener() {
              public void onLoaded(BitmapDrawable bd) {
                ((Base)context).header_center.setBackgroundDrawable(bd);
              }
        });
      }

      // An image header background is loaded the same way and replaces the background set in init.
      if ("image".equals(M4App.themes.get(boardId).get("detail_header_background"))) {
        ImageLoader.get(M4App.themes.get(boardId).get("detail_header_background_image"),
            null, Util.getScreenWidth(context), Util.dipToPx(context, 88),
            new ImageLoader.OnLoadListener() {
              public void onLoaded(BitmapDrawable bd) {
                ((Base)context).header_background.setImageDrawable(bd);
              }
        });
      }
    }
  }

  @Override
  public void onPreLoad(Response response) {
    // Stored first because the handlers below read the request through it.
    this.response = response;
    // The loading tip stays until onLoadComplete hides it.
    GeneralTips.getInstance(context).showLoading("加载中...", 30000);
    // The section id is parsed as an integer; a non-numeric value throws here.
    reply = new CommentReplyView(context, response.getRequest().getSylatroNum(), 
        Integer.parseInt(response.getRequest().getSectionId()));
    ((Base)context).navigation.addView(reply);
    FrameLayout.LayoutParams nav_lp = (FrameLayout.LayoutParams) ((Base)context).navigation.getLayoutParams();
    // The navigation area grows to fit the comment bar, and its own background is hidden.
    nav_lp.height = LayoutParams.WRAP_CONTENT;
    ((Base)context).navigation.setLayoutParams(nav_lp);
    ((Base)context).navigation_background.setVisibility(View.GONE);
    
    if (response.getRequest().getQuery().get("board_position") != null) {
      boardIndex = Integer.parseInt(response.getRequest().getQuery().get("board_position"));
    }
    
    String from = response.getRequest().getQuery().get("from");
    // Opened from outside: the back button shows while the see-all button and title are hidden.
    if (from != null && !"sylatro".equals(from)) {
      ((Base)context).header_left.setVisibility(View.VISIBLE);
      ((Base)context).sub_header_right.setVisibility(View.GONE);
      ((Base)context).header_center.setVisibility(View.GONE);
    }
    
    // The favorite and share buttons are children of the comment bar, so they can be found only
    // after it is built.
    fav = (FavButton) reply.findViewById(R.id.fav);
    share = (ShareButton) reply.findViewById(R.id.share);  
    setStyle(response);       //board style first

    @SuppressWarnings("unchecked")
    HashMap<String, Object> extra = response.getRequest().getExtra();
    // Items carried in the request's extra map are shown at once, before the network load
    // finishes.
    if (response.getRequest().getExtra() != null) {
      ((Base)context).header_center.setText((String) extra.get("title"));
      setData( (ArrayList<HashMap<String, Object>>) extra.get("items"));
      int position = 0;
      if (response.getRequest().getQuery().get("position") != null) {
        position = Integer.parseInt(response.getRequest().getQuery().get("position"));
      }
      getContentPager().setCurrentItem(position);
      if (position == 0) onPreviewChange.onPageSelected(0);
    }
  }

  @Override
  public void onLoadProgress(long progress) {
  }

  @Override
  public void onLoadComplete(Response response) {
    
    // Hides the tip started in onPreLoad.
    GeneralTips.getInstance(context).hide();
    setStyle(response);       //board style again with the loaded data
    setData(response);
  }

  @Override
  public void onLoadTimeout(int timeout) {
  }

  @Override
  public void onLoadError(Http.ErrorCode httpError) {
  }
  
  private OnReplyClickListener onReplyClick = new OnReplyClickListener() {
    // The reply button opens the overlay with the keyboard raised; the replies area below opens it
    // without.
    public void onReplyClick(View button, final int position, final HashMap<String, Object> data) {
      goReplyList(data, true);
    }
  };
  
  private OnRepliesWrapClickListener onRepliesWrapClick = new OnRepliesWrapClickListener() {
    public void onRepliesWrapClick(View button, final int position, final HashMap<String, Object> data) {
        goReplyList(data, false);
    }
  };
  
  /**
   * Shows the overlay and fills it with a fresh replies page for the given comment.
   */
  private void goReplyList(HashMap<String, Object> data, boolean showKeyboard) {
    Log.d("Max-ArticlePreview", "data : " + data);
    ((ViewGroup) replyListWrap.getParent()).setVisibility(View.VISIBLE); //当前点击后，显示这个遮罩形式做成的复写ReplyList
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("version", String.valueOf(response.getRequest().getUriVersion()));
    params.put("sylatro_num", response.getRequest().getSylatroNum());
    // The comment's own id serves as the board id of the replies page.
    params.put("board_id", ((Integer)data.get("id")).toString());
    params.put("board_type", "comment");
    params.put("section_id", "0");
    params.put("section_type", "replies");
    params.put("keyboard", showKeyboard ? "1" : "0"); // 是否激活时弹出键盘
    try {
      // Any earlier replies page is removed so only one sits in the panel.
      replyListWrap.removeAllViews();
      // PageFactory builds the replies page from these params with the comment data; on failure
      // the trace is printed and the overlay stays shown but empty.
      replyList = (Replies) PageFactory.create((Base)context, params, data);
      replyListWrap.addView(replyList, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
