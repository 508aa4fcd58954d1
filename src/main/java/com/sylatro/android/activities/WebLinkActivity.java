/*
 * Shows a web page in a WebView, taking the address and header title from the WEB_LINK and
 * WEB_TITLE intent extras, under a bottom bar of back, forward, refresh and share controls. When a
 * page starts, WebLinkClient shows a loading tip and checks the refresh box. When the page
 * finishes, it hides the tip and calls afterPage, which syncs the bar with the WebView's history.
 * WebLinkChromeClient passes each received page title and URL to the share button.
 */
package com.sylatro.android.activities;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

import com.sylatro.android.framework.page.Base;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.ShareButton;

import org.videolan.vlc.R;

public class WebLinkActivity extends Base {
	private static final String TAG = "WebLinkActivity";
	private WebView mWebView = null;
	private WebLinkClient mWebLinkClient = null;
	private WebLinkChromeClient mWebLinkChromeClient = null;
	private Button mBackBtn = null;
	private Button mForwardBtn = null;
	private CheckBox mRefreshCheck = null;
	private ShareButton mShareBtn = null;
	/**
	 * Intent extra keys: the caller puts the URL under WEB_LINK and the header title under
	 * WEB_TITLE.
	 */
	public static final String WEB_LINK = "com.sylatro.android.activities.WebLinkActivity.WEB_LINK";
	public static final String WEB_TITLE = "com.sylatro.android.activities.WebLinkActivity.WEB_TITLE";
	private String mWebLink = null;
	private String mWebTitle = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The section is padded by the header and navigation heights so the WebView sits between
		// the two bars.
		section.setPadding(0, header.getLayoutParams().height, 0, navigation.getLayoutParams().height);

		mWebLink = getIntent().getStringExtra(WEB_LINK);
		mWebTitle = getIntent().getStringExtra(WEB_TITLE);

		header_center.setText(mWebTitle);
		header_center.setTextColor(Color.WHITE);

		header_left.setImageResource(R.drawable.back_index);
		header_background.setImageResource(R.drawable.header_bg_black);

		navigation.addView(inflater.inflate(R.layout.weblink_navi, null));

		mBackBtn = (Button) navigation.findViewById(R.id.weblink_navi_back);
		mBackBtn.setOnClickListener(onBackClick);

		mForwardBtn = (Button) navigation.findViewById(R.id.weblink_navi_forward);
		mForwardBtn.setOnClickListener(onForwardClick);

		mRefreshCheck = (CheckBox) navigation.findViewById(R.id.weblink_navi_refresh);
		mRefreshCheck.setOnClickListener(onRefreshClick);

		mShareBtn = (ShareButton) navigation.findViewById(R.id.weblink_navi_share);
		mShareBtn.setImageResource(R.drawable.selector_weblink_share);

		navigation_background.setBackgroundColor(Color.BLACK);
		navigation_background.setImageResource(R.drawable.weblink_navi_bg);

		mWebLinkClient = new WebLinkClient();
		mWebLinkChromeClient = new WebLinkChromeClient();
		mWebView = new WebView(this);
		mWebView.requestFocusFromTouch();
		mWebView.setWebViewClient(mWebLinkClient);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.setWebChromeClient(mWebLinkChromeClient);
		mWebView.loadUrl(mWebLink);

		setSectionView(mWebView);
	}

	private View.OnClickListener onBackClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mWebView.goBack();
		}

	};

	private View.OnClickListener onForwardClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			mWebView.goForward();
		}

	};

	private View.OnClickListener onRefreshClick = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The CheckBox has already flipped when onClick runs: clicking it while idle
			// (unchecked) checks it and reloads, while clicking during a load (checked by
			// onPageStarted) unchecks it and stops loading.
			if (mRefreshCheck.isChecked()) {
				mWebView.reload();
			} else {
				mWebView.stopLoading();
			}
		}

	};

	private void afterPage() {
		// Clearing the check returns the refresh box to its idle state, so the next click reloads.
		mRefreshCheck.setChecked(false);

		boolean canBack = mWebView.canGoBack();
		int backResID = R.drawable.weblink_back_dark;
		boolean backEnabled = false;
		// Each button is enabled with its selector drawable only when the WebView has history in
		// that direction; otherwise it shows the dark drawable and is disabled.
		if (canBack) {
			backEnabled = true;
			backResID = R.drawable.selector_weblink_back;
		}
		mBackBtn.setEnabled(backEnabled);
		mBackBtn.setBackgroundResource(backResID);

		boolean canForward = mWebView.canGoForward();
		int forwardResID = R.drawable.weblink_forward_dark;
		boolean forwardEnabled = false;
		if (canForward) {
			forwardEnabled = true;
			forwardResID = R.drawable.selector_weblink_forward;
		}
		mForwardBtn.setEnabled(forwardEnabled);
		mForwardBtn.setBackgroundResource(forwardResID);
	}

	private class WebLinkClient extends WebViewClient {
	
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			GeneralTips.getInstance(WebLinkActivity.this).showLoading("加载中...", 30 * 1000);
			// The checked box marks a load in progress, which the refresh click reads to choose
			// between stopping and reloading.
			mRefreshCheck.setChecked(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			GeneralTips.getInstance(WebLinkActivity.this).hide();
			afterPage();
		}

	}

	private class WebLinkChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// The share text is the page title, a newline and the current URL, and it is replaced
			// each time a title arrives.
			mShareBtn.setContent(title + "\n" + view.getUrl());
		}

	}
}
