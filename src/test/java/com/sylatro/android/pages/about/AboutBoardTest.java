/*
 * Tests the about board at route 100001/25: its controller's parsed data and the WebView page that
 * shows its body. openAbout opens that route in the router host, waits for the page's data load
 * and checks the header title. The link test hands each URL straight to the page's WebViewClient
 * and checks where tel, mailto, in-app and web links lead.
 */
package com.sylatro.android.pages.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.controllers.AboutController;
import com.sylatro.android.framework.action.Request;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutBoardTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/** The home's tap on the about board (IndexActivity.enter), shown in the router host. */
	public static Index openAbout() {
		M4App.exists(app(), "100001");
		com.sylatro.android.Index host = Host.open(Host.boardRoute("100001", "25"));
		// The about page is the host section's first child, a WebView, which is why ShadowWebView
		// reads it.
		Index page = (Index) host.section.getChildAt(0);
		// The body arrives through a background request; waiting until the page has loaded its
		// data.
		Host.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertEquals("关于我们", host.header_center.getText().toString());
		return page;
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
	}

	@Test
	public void theControllersListenerSeesTheParsedAboutMap() throws Exception {
		String route = Host.boardRoute("100001", "25");
		com.sylatro.android.Index host = Host.open(route);
		// A response for the same route as the open host, as the router would build one.
		Response response = new Response(new Request(host, Uri.parse(route)));
		List<Object> titles = new ArrayList<>();
		AboutController.index(response, new Http.HttpListener() {
			public void onProgress(long time, HttpRequestBase request, HttpResponse httpresponse) {}
			// Only completion is recorded; the title read here shows the data was parsed before
			// the listener was called.
			public void onComplete(int code, byte[] content, HttpResponse httpresponse) {
				titles.add(response.getData().get("title"));
			}
			public void onTimeout(int timeout, HttpRequestBase request) {}
			public void onError(Http.ErrorCode errorCode, Exception e) {}
		});
		// One title means the listener completed exactly once.
		assertEquals(List.of("关于我们"), titles);
	}

	@Test
	public void aboutBoardShowsItsBodyAndSendsItsLinksOn() {
		Index page = openAbout();
		ShadowWebView web = shadowOf(page);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h1>山城微窝</h1>"));
		WebViewClient client = web.getWebViewClient();

		// A tel link is handed on as an ACTION_VIEW intent with the same data.
		client.shouldOverrideUrlLoading(page, "tel:02312345678");
		Intent tel = Host.started();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:02312345678", tel.getDataString());
		client.shouldOverrideUrlLoading(page, "mailto:hello@mail.example");
		assertEquals("mailto:hello@mail.example", Host.started().getDataString());
		// The body's own link to the news board opens that board with its articles.
		String link = web.getLastLoadDataWithBaseURL().data.replaceAll("(?s).*href=\"(sylatro100001://1.100001/20.article[^\"]*)\".*", "$1");
		client.shouldOverrideUrlLoading(page, link);
		com.sylatro.android.Index board = Host.open(Host.started());
		assertEquals("要闻", board.header_center.getText().toString());
		// The news board's list is its section's first child's second child; it should come to
		// hold three articles.
		Host.until(() -> ((VariableListView) ((ViewGroup) board.section.getChildAt(0)).getChildAt(1)).getCount() == 3);
		// A web link is loaded in the page itself, as its last loaded URL shows.
		client.shouldOverrideUrlLoading(page, "https://api.service.example/web/home");
		assertEquals("https://api.service.example/web/home", web.getLastLoadedUrl());
	}
}
