/*
 * Shows a board's about page as HTML in a WebView that also acts as a page object. onPreLoad reads
 * the board position from the query, shows a loading tip, then calls setStyle and setData;
 * onLoadComplete repeats those two calls once data arrives. setData sets the header title from the
 * board list and wraps the response's body field in a small HTML document sized to the screen. The
 * shared WebViewClient routes clicked links and hides the loading tip when a page finishes.
 */
package com.sylatro.android.pages.about;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.GeneralTips;

import org.videolan.vlc.R;

public class Index extends WebView implements Page {

    /**
     * Board position taken from the position query value, -1 until onPreLoad parses it; setData
     * reads the header title from M4App.boards at this index.
     */
    private int index = -1;
    /**
     * Cast to Base in init and setData, so the hosting context must be a Base.
     */
    private Context context = null;

    /**
     * Only this constructor stores context and runs init; the private attribute constructors leave
     * context null and skip the header setup.
     */
    public Index(Context context) {
        super(context);
        this.context = context;
        init();
    }
    private Index(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    private Index(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    private Index(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Styles the host's header with a white title, white background, back icon and dark header
     * image, then pads the section by the header's layout height so the page starts below the
     * header.
     */
    private void init() {
        setWebViewClient(client);
        setBackgroundColor(Color.WHITE);

        // Single-column layout keeps the text inside the view width instead of needing sideways
        // scrolling.
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        ((Base) context).header_center.setTextColor(Color.WHITE);
        ((Base) context).background.setBackgroundColor(Color.WHITE);
        ((Base) context).header_left.setImageResource(R.drawable.back_index);
        ((Base) context).header_background.setImageResource(R.drawable.header_bg_black);
        ((Base) context).section.setPadding(0, ((Base) context).header.getLayoutParams().height, 0, 0);
    }

    public void setData(Response response) {
        ((Base) context).header_center.setText((String) M4App.boards.get(index).get("title"));
        if (response != null && response.getData() != null && response.getData().get("body") != null) {
            // Screen width in pixels divided by density gives the width in CSS pixels, e.g. 1080
            // px at density 3.0 gives a 360px body.
            int bodyWidth = (int) (Util.getScreenWidth(context) / Util.getScreenDensity(context));
            String html = "<style type=\"text/css\">body{width:" + bodyWidth + "px;}</style>";
            html = "<!DOCTYPE html><html><head>" + html + "</head><body>" + response.getData().get("body") + "</body></html>";
            // A null base URL means relative links in the body have no site to resolve against.
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    public void setStyle(Response response) {

    }

    public void onPreLoad(Response response) {
        GeneralTips.getInstance(context).showLoading("加载中...", 30000);
        // The position must be parsed before setData runs, because the title lookup indexes the
        // board list with it.
        if (response.getRequest().getQuery().get("position") != null) index = Integer.parseInt(response.getRequest().getQuery().get("position"));
        setStyle(response);
        setData(response);
    }

    public void onLoadProgress(long progress) {

    }

    public void onLoadComplete(Response response) {
        setStyle(response);
        setData(response);
    }

    public void onLoadTimeout(int timeout) {

    }

    public void onLoadError(Http.ErrorCode errorCode) {

    }


    private WebViewClient client = new WebViewClient() {
        // Returns true for every URL, so the WebView never follows a link on its own; http and
        // https are loaded again into this view explicitly, and unmatched schemes do nothing.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The app's own scheme includes the sylatro number, so links meant for another sylatro
            // number are not dispatched here.
            String protocol = "sylatro" + M4App.sylatro_num + ":";
            if (url.startsWith(protocol)) {
                Dispatcher.direct(context, url);
            }
            // Phone and mail links go to whatever app handles an ACTION_VIEW intent for that URI.
            if (url.startsWith("tel:") || url.startsWith("mailto:")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
            }
            return true;
        }
        // Hides the loading tip that onPreLoad showed, once the HTML has rendered.
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            GeneralTips.getInstance(context).hide();
        }
    };
}
