package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.ShareButton;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.videolan.vlc.R;

@RunWith(RobolectricTestRunner.class)
public class WebLinkActivityTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	@Before
	public void start() throws Exception {
		Host.startServer();
	}

	@Test
	public void webBoardLoadsItsPageWithBackForwardRefreshAndShare() {
		M4App.exists(app(), "100001");
		M4App.loadBoards(app());
		HashMap<String, Object> board = null;
		for (HashMap<String, Object> b : M4App.boards) if ("webview".equals(b.get("content_type"))) board = b;
		// as the home's tap on the board (IndexActivity.enter) starts it
		Intent intent = new Intent(app(), WebLinkActivity.class);
		intent.putExtra(WebLinkActivity.WEB_LINK, (String) board.get("webview_url"));
		intent.putExtra(WebLinkActivity.WEB_TITLE, (String) board.get("title"));
		WebLinkActivity activity = Robolectric.buildActivity(WebLinkActivity.class, intent).setup().get();
		WebView web = (WebView) activity.section.getChildAt(0);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://api.service.example/web/home", shadow.getLastLoadedUrl());
		assertEquals("官网", activity.header_center.getText().toString());

		shadow.performSuccessfulPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.findViewById(R.id.weblink_navi_back).isEnabled());
		assertFalse(activity.findViewById(R.id.weblink_navi_forward).isEnabled());
		web.loadUrl("https://api.service.example/web/about");
		shadow.setCanGoBack(true);
		shadow.performSuccessfulPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.weblink_navi_back).isEnabled());
		activity.findViewById(R.id.weblink_navi_back).performClick();
		assertEquals(1, shadow.getGoBackInvocations());

		activity.findViewById(R.id.weblink_navi_refresh).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		shadow.getWebChromeClient().onReceivedTitle(web, "关于");
		assertEquals("关于\n" + web.getUrl(), ((ShareButton) activity.findViewById(R.id.weblink_navi_share)).getContent());
	}
}
