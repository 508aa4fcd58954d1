/*
 * Opens the web board through the real start and checks that the web view loads the board's page
 * under the board's title. Back, forward, refresh and share must follow the web view's state.
 * ShadowWebView records loads and counts goBack and reload calls instead of rendering pages. So
 * the test sets canGoBack itself and fires the page-load callbacks by hand, idling the main looper
 * after each so the activity's updates run.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.views.ShareButton;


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
		WebLinkActivity activity = Robolectric.buildActivity(WebLinkActivity.class, StartTest.tapBoard("webview")).setup().get();
		WebView web = (WebView) activity.section.getChildAt(0);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("https://api.service.example/web/home", shadow.getLastLoadedUrl());
		assertEquals("官网", activity.header_center.getText().toString());

		// Fires the client's page-load callbacks, from which the activity sets its buttons. With
		// no history, back and forward both start disabled.
		shadow.performSuccessfulPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.findViewById(R.id.weblink_navi_back).isEnabled());
		assertFalse(activity.findViewById(R.id.weblink_navi_forward).isEnabled());
		web.loadUrl("https://api.service.example/web/about");
		// The shadow keeps no history, so canGoBack is set before the next load's callbacks, which
		// should enable back.
		shadow.setCanGoBack(true);
		shadow.performSuccessfulPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.findViewById(R.id.weblink_navi_back).isEnabled());
		activity.findViewById(R.id.weblink_navi_back).performClick();
		assertEquals(1, shadow.getGoBackInvocations());

		activity.findViewById(R.id.weblink_navi_refresh).performClick();
		assertEquals(1, shadow.getReloadInvocations());

		// The share text is the received title, a newline and the current URL.
		shadow.getWebChromeClient().onReceivedTitle(web, "关于");
		assertEquals("关于\n" + web.getUrl(), ((ShareButton) activity.findViewById(R.id.weblink_navi_share)).getContent());
	}
}
