/*
 * Shows one news item and wires up the page around it. The constructor inflates the detail layout
 * into the given section, reads the node's title, date and content, and renders the content either
 * as HTML in a WebView or as plain text. setNavigation is called afterwards. Depending on the
 * view's view_mode, it builds either a full bottom bar with prev/next arrows or a compact
 * drop-down footer opened from a header button. Scrolling and the footer button send broadcasts
 * that show or hide the header and footer. The font size button cycles both content views through
 * three sizes together.
 */
package com.sylatro.android.pages.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.activities.WebLinkActivity;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.libs.BaseActivity;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.NewsDetailLayout;
import com.sylatro.android.views.ObservableScrollView;
import com.sylatro.android.views.ShareButton;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.json.JSONObject;
import org.videolan.vlc.R;

public class NewsDetail {
	/**
	 * Added as the "where" entry of the favourite/share parameters only when collect is
	 * "collection".
	 */
	public static final String where = "news";
	private Context context = null;
	/**
	 * Copied from the node; nodeIndex decides whether the prev and next arrows are shown.
	 */
	protected int viewIndex = -1, cateIndex = -1, nodeIndex = -1;
	/**
	 * nodesLength counts pinned entries plus regular nodes, so valid nodeIndex values run from 0
	 * to nodesLength - 1.
	 */
	protected int nodesLength = 0, pinesLength = 0;
	/**
	 * Index into the three-step size cycle run by sizeSwitch; the min/mid/max values are passed to
	 * TextView.setTextSize and setDefaultFontSize.
	 */
	protected int fontSizeIndex = 0, minFontSize = 16, midFontSize = 20, maxFontSize = 24;
	/**
	 * Only a hide broadcast checks this flag, so one downward scroll hides the bars once, not on
	 * every scroll step.
	 */
	protected boolean showingHeadFoot = true;
	protected FrameLayout header = null, footer = null;
	protected LinearLayout section = null, navigation = null;
	protected NewsDetailLayout newsLayout = null;
	protected ObservableScrollView scroller = null;
	protected ImageView prev = null, size = null, next = null;
	protected FavButton fav = null;
	protected ShareButton share = null;
	protected TextView title = null, publish = null, text_content = null;
	protected WebView html_content = null;
	protected M4View view = null;
	protected M4Node node = null;
	protected LayoutInflater inflater = null;

	private String collect;

	/**
	 * Returning true for every URL stops the WebView from navigating itself. tel: and mailto:
	 * links go to the system handler, http(s) links open in WebLinkActivity, and any other scheme
	 * is ignored.
	 */
	WebViewClient client = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("tel:") || url.startsWith("mailto:")) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
            if(url.startsWith("http:") || url.startsWith("https:")) {
            	Intent i = new Intent(context, WebLinkActivity.class);
            	i.putExtra("com.sylatro.android.activities.WebLinkActivity.WEB_LINK", url);
            	context.startActivity(i);
            }
            return true;
        }
    };

    View.OnClickListener nextNprevClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.prev :
				newsLayout.goPrevNode();
				break;
			case R.id.next :
				newsLayout.goNextNode();
				break;
			}
		}
	};
	/**
	 * Scrolling up shows the bars and scrolling down hides them. View mode 0 animates header and
	 * footer together; mode 1 shows only the header but hides both header and footer.
	 */
	ObservableScrollView.OnScrollChangedListener onScrollChanged = new ObservableScrollView.OnScrollChangedListener() {
		@Override
		public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
			// No vertical movement, or a position at or above the top, such as an overscroll
			// bounce, changes nothing.
			if (oldy == y) return;
			if (y <= 0 || oldy <= 0) return;
			// Ignores movement once the bottom of the HTML content is within the scroller's bottom
			// edge, so the bars do not flicker at the end of the page.
			if (html_content.getBottom() - y <= scroller.getBottom()) return;
			// A smaller y means the user scrolled toward the top, for example oldy 300 to y 250.
			if (Math.abs(oldy) > Math.abs(y)) {
				showingHeadFoot = true;
				switch (view.view_mode) {
				case 0 :
					sendAnimBroadcast(BaseActivity.ANIM_TYPE_SHOW);
					break;
				case 1 :
					sendAnimBroadcast(BaseActivity.ANIM_TYPE_HEAD_SHOW);
					break;
				}
			}
			if (Math.abs(oldy) < Math.abs(y) && showingHeadFoot) {
				showingHeadFoot = false;
				switch (view.view_mode) {
				case 0 :
					sendAnimBroadcast(BaseActivity.ANIM_TYPE_HIDE);
					break;
				case 1 :
					sendAnimBroadcast(BaseActivity.ANIM_TYPE_HEAD_HIDE);
					sendAnimBroadcast(BaseActivity.ANIM_TYPE_FOOT_HIDE);
					break;
				}
			}
		}
	};
	
	/**
	 * The node must already be indexed into M4App.views, because the view and its category are
	 * looked up by the node's viewIndex and cateIndex.
	 */
	public NewsDetail(Context context, M4Node node, LinearLayout section, String collect) {
		this.node = node;
		this.context = context;
		this.section = section;
		viewIndex = node.viewIndex;
		cateIndex = node.cateIndex;
		nodeIndex = node.nodeIndex;
		view = M4App.views.get(node.viewIndex);
		this.collect = collect;
		System.out.println(collect+"3");
		if (view.use_category) {
			if (view.cates.get(node.cateIndex).pines != null) pinesLength = view.cates.get(node.cateIndex).pines.size();
			// Pinned entries are counted, so a category with 2 pines and 8 nodes gives nodesLength
			// 10.
			nodesLength = view.cates.get(node.cateIndex).nodes.size() + pinesLength;
		} else {
			if (view.pines != null) pinesLength = view.pines.size();
			nodesLength = view.nodes.size() + pinesLength;
		}
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		newsLayout = (NewsDetailLayout) inflater.inflate(R.layout.news_detail, null, false);

		section.addView(newsLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		section.setPadding(0, 0, 0, 0);

		newsLayout.setIndexs(viewIndex, cateIndex, nodeIndex);
		newsLayout.setNodesLength(nodesLength);
		newsLayout.setBackgroundColor(Color.parseColor("#80ffffff"));
		scroller = (ObservableScrollView) newsLayout.findViewById(R.id.detail_scroller);
		scroller.setOnScrollChangedListener(onScrollChanged);

		title = (TextView) section.findViewById(R.id.detail_title);
		publish = (TextView) section.findViewById(R.id.detail_publish);
		text_content = (TextView) section.findViewById(R.id.text_content);
		html_content = (WebView) section.findViewById(R.id.html_content);
		html_content.getSettings().setDefaultFontSize(midFontSize);
		html_content.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		html_content.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		html_content.setWebViewClient(client);
		text_content.setTextSize(minFontSize);

		title.setText(node.title);
		publish.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(node.publish_at));

        // Joins the "body" string of every content object in order, skipping entries that are not
        // objects.
        String contentSTR = "";
        for(int i=0; i<node.content.length(); i++) {
            JSONObject item = M4Node.jarrayGetObject(node.content, i);
            if (item == null) continue;
            contentSTR += M4Node.jsonGetString(item, "body", "");
        }
        // Escaped markup is decoded once, so "&lt;p&gt;Hi&lt;/p&gt;" becomes the literal
        // "<p>Hi</p>". That markup is then rendered by the WebView, or shown as text otherwise.
        if (contentSTR.indexOf("&lt;") != -1 && contentSTR.indexOf("&gt;") != -1) contentSTR = Html.fromHtml(contentSTR).toString();
        if (M4App.wysiwyg_editor) {
			// The stylesheet URL is taken only from the first content item's "style" field.
			String css = "<link rel=\"stylesheet\" media=\"screen\" href=\""+M4Node.jsonGetString(M4Node.jarrayGetObject(node.content, 0), "style", "")+"\">";
			// Fixes the body width to the screen width in CSS pixels, for example 1080 px at
			// density 3.0 gives 360px.
			String style = "<style type=\"text/css\">body{width:"+(int) (Util.getScreenWidth(context) / Util.getScreenDensity(context))+"px;}</style>";
        	String body = "<!DOCTYPE html><html><head>"+css+style+"</head><body>"+contentSTR+"</body></html>";
            html_content.loadDataWithBaseURL(null, body, "text/html", "UTF-8", null);
			text_content.setVisibility(View.GONE);
			html_content.setVisibility(View.VISIBLE);
		} else {
			text_content.setText(contentSTR);
		}
	}

	/**
	 * Only view_mode 0 and 1 add controls; any other mode leaves the navigation container
	 * untouched. Must run after the constructor, which sets view, inflater and nodeIndex.
	 */
	public void setNavigation(LinearLayout navigation) {
		this.navigation = navigation;
		switch (view.view_mode) {
		case 0 :
			standardNavigation();
			break;
		case 1 :
			// Removes the bottom padding, because in this mode the footer overlays the content
			// instead of sitting below it.
			section.setPadding(section.getPaddingLeft(), section.getPaddingTop(), section.getPaddingRight(), 0);
			footer = (FrameLayout) navigation.getParent();
			header = (FrameLayout) ((FrameLayout) footer.getParent()).findViewById(R.id.header);
			simpleNavigation();
			break;
		}
	}

	private void standardNavigation() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		navigation.addView(inflater.inflate(R.layout.news_detail_bar, null, false), lp);

		prev = (ImageView) navigation.findViewById(R.id.prev);
		next = (ImageView) navigation.findViewById(R.id.next);

		// The first entry has no previous one; the arrow is made invisible rather than gone, so
		// the bar layout keeps its spacing.
		if (nodeIndex > 0) {
			prev.setOnClickListener(nextNprevClick);
		} else {
			prev.setVisibility(View.INVISIBLE);
		}

		// With nodesLength 5, nodeIndex 4 is the last entry, so next is hidden.
		if (nodeIndex < (nodesLength - 1)) {
			next.setOnClickListener(nextNprevClick);
		} else {
			next.setVisibility(View.INVISIBLE);
		}
		
		navButtons();
	}

	private void simpleNavigation() {
		// Turns the footer into a 132dp-wide panel pinned to the right, just under the header. It
		// starts hidden and is opened only by the foot-toggle broadcast from the header button.
		FrameLayout.LayoutParams footerLP = new FrameLayout.LayoutParams(DeviceInfo.conversePX(context, 132), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT);
		footerLP.topMargin = header.getLayoutParams().height;
		footer.setLayoutParams(footerLP);
		footer.findViewById(R.id.navigation_background).setBackgroundDrawable(null);
		footer.setVisibility(View.GONE);
		
		int moreSize = DeviceInfo.conversePX(context, 44);
		FrameLayout.LayoutParams moreLP = new FrameLayout.LayoutParams(moreSize, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		// Places the button immediately left of the header's existing right-hand control.
		moreLP.rightMargin = header.findViewById(R.id.header_right).getLayoutParams().width;

		Button more = new Button(context);
		more.setLayoutParams(moreLP);
		more.setBackgroundResource(R.drawable.right_top_menu_btn);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendAnimBroadcast(BaseActivity.ANIM_TYPE_FOOT_TOGGLE);
			}
		});

		header.addView(more);

		navigation.addView(inflater.inflate(R.layout.news_detail_simple_bar, null, false));
		
		navButtons();
	}

	/**
	 * The fav and share buttons receive the same parameter map. collect must be non-null here
	 * because equals is called on it.
	 */
	private void navButtons() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uri", node.uri);
		params.put("id", node.id+"");
		params.put("collect", this.collect);
		if(this.collect.equals("collection")){
			params.put("where", NewsDetail.where);
		}
		params.put("shareContent", node.title + "\n" + node.description);

		fav = (FavButton) navigation.findViewById(R.id.fav);
		fav.setData(params);

		share = (ShareButton) navigation.findViewById(R.id.share);
		share.setContent(params);

		size = (ImageView) navigation.findViewById(R.id.size);
		size.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sizeSwitch();
			}
		});
	}

	/**
	 * Applies the size for the current index, then advances it. Starting from 0, taps give text
	 * sizes 20, 24, 16 and then repeat.
	 */
	public void sizeSwitch() {
		switch (fontSizeIndex) {
		case 0 :
			html_content.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			text_content.setTextSize(midFontSize);
			break;
		case 1 :
			html_content.getSettings().setTextSize(WebSettings.TextSize.LARGER);
			text_content.setTextSize(maxFontSize);
			break;
		case 2 :
			html_content.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			text_content.setTextSize(minFontSize);
			break;
		}
		fontSizeIndex = (fontSizeIndex + 1) % 3;
	}

	/**
	 * Receivers registered for BaseActivity.RECEIVER_ACTION read the animation kind from the
	 * "type" extra.
	 */
	public void sendAnimBroadcast(int type) {
		Intent i = new Intent(BaseActivity.RECEIVER_ACTION);
		i.putExtra("type", type);
		context.sendBroadcast(i);
	}
}
