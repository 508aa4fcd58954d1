/*
 * Shows a list of articles as swipeable pages, each rendering its HTML body in a WebView, and
 * takes over the host Base activity's header and bottom navigation bars to add favourite, share,
 * comment, font-size and "interaction" controls. Items come either pre-attached to the request's
 * extra in onPreLoad or from the loaded response in setData. Both paths replace data, reset the
 * adapter and jump to the query's position. navButtons then binds the footer controls to the
 * current item. onPreLoad must create reply before any items are bound, because navButtons and the
 * page listener both call it. A broadcast receiver, registered in init and unregistered on detach,
 * bumps the current article's comment count after a successful top-level comment.
 */
package com.sylatro.android.pages.article;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Nodes extends LinearLayout implements Page {

    /**
     * Stays -1 until onPreLoad reads "board_position". setStyle themes only when the index is
     * above 0 and within M4App.boards, so both -1 and 0 leave the default look.
     */
    private int boardIndex = -1;
    /**
     * Expected to be a Base activity; init and most handlers cast it to reach the shared header
     * and navigation views.
     */
    private Context context = null;
    private LayoutInflater inflater = null;
    private FavButton fav = null;
    private ImageButton size = null;
    private ShareButton share = null;
    private ImageView header_split = null;
    private ImageView more = null;
    private ImageView comment = null;
    private boolean showingHeadFoot = true;
    private CommentReplyView reply = null;
    /**
     * Latest response from onPreLoad or onLoadComplete. The header_right click reads the request
     * fields from it, so it must be set before that button is tapped.
     */
    private Response response = null;
    private ViewPager pager = null;

    private ArticleAdapter adapter = null;
    /**
     * Article items, each a map read for title, body, published_at, id_v1, uri, description and
     * comments. The adapter reads this field directly, so it is swapped wholesale and followed by
     * an adapter reset.
     */
    private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

    private BadgeView commentBadge = null;

    /**
     * Index into fontSize, cycling 0, 1, 2, 0. navButtons resets it to 0 ("medium") on every page
     * bind.
     */
    private int fontSizeIndex = 0;
    private String[] fontSize = new String[]{"medium", "large", "xlarge"};

    public Nodes(Context context) {
        super(context);
        this.context = context;
        init();
    }

    private Nodes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Pairs with the registerReceiver call at the end of init. Without it, the receiver would
     * outlive this view and keep touching pager and data.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context.unregisterReceiver(commentReceiver);
    }

    /**
     * Builds the pager and restyles the Base chrome. The inflate of the foot bar must come before
     * the findViewById calls on navigation, since those buttons only exist after it.
     */
    private void init() {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new ArticleAdapter();

        pager = new ViewPager(context);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(onPageChange);
        addView(pager, new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        ((Base) context).header_background.setImageResource(R.drawable.article_detail_bar_bg);
        ((Base) context).header_center.setTextColor(Color.parseColor("#353535"));
        ((Base) context).background.setBackgroundColor(Color.WHITE);

        // The shadow's top margin equals the header height, so it hangs just below the header
        // inside the header's FrameLayout parent.
        ImageView shadow = new ImageView(context);
        shadow.setImageResource(R.drawable.main_header_shadow);
        FrameLayout.LayoutParams shadow_lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);
        shadow_lp.topMargin = ((Base) context).header.getLayoutParams().height;
        ((FrameLayout) ((Base) context).header.getParent()).addView(shadow, shadow_lp);

        // The 142 dp width lines up with header_split's 142 dp right margin, so the divider sits
        // at header_right's left edge. The size button, 156 dp from the right, falls left of both.
        FrameLayout.LayoutParams header_right_lp = (FrameLayout.LayoutParams) ((Base) context).header_right.getLayoutParams();
        header_right_lp.width = Util.dipToPx(context, 142);
        header_right_lp.leftMargin = 0;
        ((Base) context).header_right.setLayoutParams(header_right_lp);
        ((Base) context).header_right.setGravity(Gravity.CENTER);
        ((Base) context).header_right.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        ((Base) context).header_right.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the preview section for the article on screen. It puts the request's
                // version, number, board and position values into the map from getQuery, using the
                // item's id_v1 as section_id. Any exception from Dispatcher.direct is swallowed.
                int current = pager.getCurrentItem();
                HashMap<String, String> params = response.getRequest().getQuery();
                params.put("version", String.valueOf(response.getRequest().getUriVersion()));
                params.put("sylatro_num", response.getRequest().getSylatroNum());
                params.put("board_id", response.getRequest().getBoardId());
                params.put("board_type", response.getRequest().getBoardType());
                params.put("section_type", "preview");
                params.put("section_id", ((Integer) data.get(current).get("id_v1")).toString());
                params.put("position", String.valueOf(current));
                try {
                    Dispatcher.direct(context, params, response.getData());
                } catch (Exception e) {
                }
            }
        });

        LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        ((Base) context).navigation.removeAllViews();
        ((Base) context).navigation.addView(inflater.inflate(R.layout.detail_foot_bar, null, false), lp);

        fav = (FavButton) ((Base) context).navigation.findViewById(R.id.fav);
        more = (ImageView) ((Base) context).navigation.findViewById(R.id.more);
        share = (ShareButton) ((Base) context).navigation.findViewById(R.id.share);
        comment = (ImageView) ((Base) context).navigation.findViewById(R.id.comment);
        comment.setOnClickListener(onCommentClick);

        // Badge attached to the comment icon; updateComments hides it and shows it again only for
        // a positive count.
        commentBadge = new BadgeView(context, comment);
        commentBadge.setGravity(Gravity.CENTER);
        commentBadge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        commentBadge.setTextColor(Color.parseColor("#868686"));
        commentBadge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        commentBadge.setBadgeBackgroundColor(Color.parseColor("#f0f0f0"));
        commentBadge.setBadgeMargin(Util.dipToPx(context, 14));
        commentBadge.setMinWidth(Util.dipToPx(context, 32));
        commentBadge.setMinHeight(Util.dipToPx(context, 24));

        FrameLayout.LayoutParams size_lp = new FrameLayout.LayoutParams(Util.widthDipToPx(context, 88), Util.heightDipToPx(context, 88));
        size_lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        size_lp.rightMargin = Util.dipToPx(context, 156);
        size = new ImageButton(context);
        size.setLayoutParams(size_lp);
        size.setBackgroundColor(Color.TRANSPARENT);
        size.setImageResource(R.drawable.text_size);
        size.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, index 2 becomes (2 + 1) % 3 = 0, so the next call sends "medium" to
                // the page script.
                fontSizeIndex = (fontSizeIndex + 1) % 3;
                switchFontSize();
            }
        });
        ((Base) context).header.addView(size);

        header_split = new ImageView(context);
        header_split.setImageResource(R.drawable.article_head_btn_split);
        FrameLayout.LayoutParams header_split_lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        header_split_lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        header_split_lp.rightMargin = Util.dipToPx(context, 142);
        header_split.setLayoutParams(header_split_lp);
        ((Base) context).header.addView(header_split);

        ImageView nav_split = new ImageView(context);
        nav_split.setImageResource(R.drawable.article_nav_split);
        FrameLayout.LayoutParams nav_split_lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        nav_split_lp.gravity = Gravity.TOP;
        nav_split.setLayoutParams(nav_split_lp);
        ((FrameLayout) ((Base) context).navigation.getParent()).addView(nav_split);

        this.setLayoutParams(new android.widget.LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        // Top and bottom padding equal the header and navigation heights, so the pages are not
        // covered by those overlaid bars.
        this.setPadding(0, ((Base) context).header.getLayoutParams().height, 0, ((Base) context).navigation.getLayoutParams().height);
        this.setBackgroundColor(Color.parseColor("#80ffffff"));

        // Listens for CommentReplyView.RECEIVER_ACTION broadcasts, handled by commentReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CommentReplyView.RECEIVER_ACTION);
        context.registerReceiver(commentReceiver, intentFilter);
    }

    @Override
    public void setData(Response response) {
        if (response.getData() != null) {
            data = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
            adapter.notifyDataSetChanged();
            pager.setAdapter(adapter);
            int position = 0;
            if (response.getRequest().getQuery().containsKey("position")) {
                position = Integer.parseInt(response.getRequest().getQuery().get("position"));
            }
            pager.setCurrentItem(position);
            // A nonzero setCurrentItem reaches navButtons through onPageSelected. Position 0 is
            // the page the pager already shows after the reset, so the footer is bound directly
            // here.
            if (position == 0) {
                this.navButtons();
            }
        }
    }

    @Override
    public void setStyle(Response response) {
        if (boardIndex > 0 && boardIndex < M4App.boards.size()) {
            String boardId = (String) M4App.boards.get(boardIndex).get("id");
            String header_text = M4App.themes.get(boardId).get("detail_header_text");
            if ("color".equals(header_text)) {
                ((Base) context).header_center.setTextColor(Color.parseColor(M4App.themes.get(boardId).get("detail_header_text_color")));
                ((Base) context).header_center.setText((String) response.getData().get("title"));
            } else if ("hidden".equals(header_text)) {
                ((Base) context).header_center.setVisibility(View.GONE);
            } else if ("image".equals(header_text)) {
                ImageLoader.get(M4App.themes.get(boardId).get("detail_header_text_image"), null, Util.getScreenWidth(context), Util.dipToPx(context, 88),  new ImageLoader.OnLoadListener() {
                    @Override
                    public void onLoaded(BitmapDrawable drawable) {
                        ((Base) context).header_center.setBackgroundDrawable(drawable);
                    }
                });
            }

            if ("image".equals(M4App.themes.get(boardId).get("detail_header_background"))) {
                ImageLoader.get(M4App.themes.get(boardId).get("detail_header_background_image"), null, Util.getScreenWidth(context), Util.dipToPx(context, 88), new ImageLoader.OnLoadListener() {
                    @Override
                    public void onLoaded(BitmapDrawable drawable) {
                        ((Base) context).header_background.setImageDrawable(drawable);
                    }
                });

            }
        }
    }

    private void switchFontSize() {
        // Finds the current page by the id instantiateItem gave it, which is its position. If that
        // page has not been built yet, the call does nothing.
        ViewGroup item = (ViewGroup) pager.findViewById(pager.getCurrentItem());
        if (item != null) {
            WebView content = ((WebView) item.findViewById(R.id.content));
            // Calls the page-side switchFontSize function, which is expected to come from the
            // script injected into each page's head.
            content.loadUrl("javascript:switchFontSize('" + fontSize[fontSizeIndex] + "')");
        }
    }

    /**
     * Rebinds the footer to the current item: it resets the font, then sets favourite, share text,
     * reply target and comment count. reply must already exist, which onPreLoad guarantees before
     * any items are bound.
     */
    private void navButtons() {
        int position = pager.getCurrentItem();
        fontSizeIndex = 0;
        switchFontSize();
        HashMap<String, Object> item = data.get(position);
        if (item != null) {
            fav.setData((String) item.get("uri"), (Integer) item.get("id_v1"));
            share.setContent(item.get("title") + "\n" + item.get("description"));
            reply.setRootNodeId((Integer) item.get("id_v1"));
            // The cast assumes every item carries an integer "comments" value.
            int comments = (Integer) item.get("comments");
            this.updateComments(comments);
        }
    }

    /**
     * With 0 comments, the header label stays grey and the badge stays hidden. With 5, it turns
     * red with "(5)" and the badge shows 5. With 150, both show "99+".
     */
    private void updateComments(int comments) {
        String rightText = "互动";
        String rightColor = "#6e7178";
        commentBadge.hide();
        if (comments > 0) {
            commentBadge.setText(String.valueOf(comments));
            rightColor = "#cd1717";
            rightText = "互动(" + comments + ")";
            if (comments > 99) {
                rightText = "互动(99+)";
                commentBadge.setText("99+");
            }
            commentBadge.show();
        }

        ((Base) context).header_right.setText(rightText);
        ((Base) context).header_right.setTextColor(Color.parseColor(rightColor));
    }

    @Override
    public void onPreLoad(Response response) {
        // Runs before loading. It sets up chrome that depends on the request, creates the reply
        // input, and binds any items carried in the request extra.
        this.response = response;
        //从其它来源打开时隐藏右上角的互动按钮
        String from = response.getRequest().getQuery().get("from");
        // A missing "from" counts as opened inside the app. Any other value hides the interaction
        // button and its divider, then moves the size button to 10 px from the right edge to fill
        // the gap.
        if (from != null && !"sylatro".equals(from)) {
            ((Base) context).header_right.setVisibility(View.GONE);
            header_split.setVisibility(View.GONE);
            FrameLayout.LayoutParams size_lp = (FrameLayout.LayoutParams) size.getLayoutParams();
            size_lp.rightMargin = Util.baseXhdpiPx(context, 10);
            size.setLayoutParams(size_lp);
        }

        if (response.getRequest().getQuery().get("board_position") != null) {
            boardIndex = Integer.parseInt(response.getRequest().getQuery().get("board_position"));
        }

        ((Base) context).navigation_background.setVisibility(View.GONE);

        FrameLayout.LayoutParams input_lp = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        input_lp.gravity = Gravity.BOTTOM;

        // The reply input starts hidden at the bottom of the navigation's parent. Its root node
        // first comes from the request's section id, then is replaced per article by navButtons.
        reply = new CommentReplyView(context);
        reply.setIsHideFun(true);
        reply.setLayoutParams(input_lp);
        reply.setVisibility(View.GONE);
        reply.setOnKeyboardListener(onKeyboard);
        reply.setSylatroNum(response.getRequest().getSylatroNum());
        reply.setRootNodeId(Integer.parseInt(response.getRequest().getSectionId()));
        ((FrameLayout) ((Base) context).navigation.getParent()).addView(reply);

        //reply须先创建，navButtons和翻页监听会用到它
        if (response.getRequest().getExtra() != null) {
            // Same binding sequence as setData, but fed from the request extra, so pages can show
            // before the network load finishes.
            data = (ArrayList<HashMap<String, Object>>) response.getRequest().getExtra().get("items");
            adapter.notifyDataSetChanged();
            pager.setAdapter(adapter);
            int position = 0;
            if (response.getRequest().getQuery().containsKey("position")) {
                position = Integer.parseInt(response.getRequest().getQuery().get("position"));
            }
            pager.setCurrentItem(position);
            if (position == 0) {
                this.navButtons();
            }
        }

        // Themes from this response's data. A board index that was not set leaves the header
        // unchanged.
        setStyle(response);

        //没有预带数据时直接使用响应中的数据
        if (response.getRequest().getExtra() == null) {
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
     * Builds a page view on demand from data. Each page is a ScrollView holding a title, a publish
     * time and a WebView.
     */
    private class ArticleAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            ScrollView wraper = null;

            // Positions past the end of data return null, so no page is added for them.
            if (position < data.size()) {
                wraper = (ScrollView) inflater.inflate(R.layout.article_detail, null, false);
                TextView title = (TextView) wraper.findViewById(R.id.title);
                TextView publish = (TextView) wraper.findViewById(R.id.publish);
                WebView content = (WebView) wraper.findViewById(R.id.content);
                content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                // JavaScript is enabled so the injected script and the later switchFontSize calls
                // can run.
                content.getSettings().setJavaScriptEnabled(true);
                content.setWebViewClient(client);

                HashMap<String, Object> item = data.get(position);
                title.setText((String) item.get("title"));
                publish.setText(Util.formatTimeString((String) item.get("published_at"), "yyyy-MM-dd HH:mm"));

                String css = "<link rel=\"stylesheet\" media=\"screen\" href=\"http://static.example/style/css/webview.min.css\">";
                String js = "<script type=\"text/javascript\" src=\"https://assets.example/js/editor-content.min.js\"></script>";
                String body = (String) item.get("body");
                // Fixes the body width in CSS pixels as screen pixels divided by density. For
                // example, 720 px at density 2.0 gives a width of 360px.
                String style = "<style type=\"text/css\">body{width:" + (int) (Util.getScreenWidth(context) / Util.getScreenDensity(context)) + "px;}</style>";
                if (body != null) {
                    // A body containing both escaped angle brackets holds entity-encoded HTML.
                    // Html.fromHtml(...).toString() turns the entities back into markup before it
                    // is wrapped.
                    if ((body.indexOf("&lt;") != -1) && body.indexOf("&gt;") != -1) {
                        body = Html.fromHtml(body).toString();
                    }
                    // The editor classes start at medium, matching the index 0 that navButtons
                    // resets to.
                    body = "<!DOCTYPE html><html><head>" + js + css + style + "</head><body class=\"mee4Editor mee4Editor-fontSize-medium\">" + body + "</body></html>";
                }
                content.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
                container.addView(wraper);
                //以位置作为id，便于switchFontSize找到当前页
                wraper.setId(position);
            }
            return wraper;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * Dragging closes the keyboard when the reply input is open and brings back the header and
     * footer. Selecting a page rebinds the footer and clears any draft typed for the previous
     * article.
     */
    private ViewPager.OnPageChangeListener onPageChange = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (reply.getVisibility() == View.VISIBLE) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            ((Base) context).showHeaderFooter();
        }

        @Override
        public void onPageSelected(int position) {
            if (reply.getVisibility() == View.VISIBLE) {
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
            navButtons();
            reply.setBody("");
        }
    };

    private WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            String scheme = "sylatro" + M4App.sylatro_num + ":";
            if (url.startsWith(scheme)) {
                Dispatcher.direct(context, url);
            } else if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (url.startsWith("http:") || url.startsWith("https:")) {
                // Video URLs ending in .mp4, .m3u8 or .flv get a VIEW intent limited to this app's
                // own package. Any other http(s) link loads inside the same WebView.
                if (url.endsWith(".mp4") || url.endsWith(".m3u8") || url.endsWith(".flv")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setPackage(context.getPackageName());
                    context.startActivity(intent);
                } else {
                    view.loadUrl(url);
                }
            } else {
                result = false;
            }
            return result;
        }
    };

    private OnClickListener onCommentClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (reply != null) {
                if (reply.getVisibility() == View.GONE) {
                    ((Base) context).navigation.setVisibility(View.GONE);
                    reply.setVisibility(View.VISIBLE);
                    reply.getBodyObject().setFocusableInTouchMode(true);
                    reply.getBodyObject().requestFocus();
                    ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
    };

    private CommentReplyView.OnKeyboardListener onKeyboard = new CommentReplyView.OnKeyboardListener() {
        @Override
        public void onShow() {

        }

        @Override
        public void onHide() {
            reply.setVisibility(View.GONE);
            ((Base) context).navigation.setVisibility(View.VISIBLE);
        }
    };

    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() != null) {
                if (intent.getExtras().getBoolean("success")) {
                    if (!intent.getExtras().getBoolean("isReply")) {
                        int position = pager.getCurrentItem();
                        int comments = (Integer) data.get(position).get("comments");
                        data.get(position).put("comments", comments + 1);
                        updateComments(comments + 1);
                    }
                }
            }
        }
    };
}
