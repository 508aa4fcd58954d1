package com.sylatro.android.pages.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.VariableListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AboutBoardTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	public static Intent started() {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	/** The home's tap on the about board (IndexActivity.enter), shown in the router host. */
	public static Index openAbout() {
		M4App.exists(app(), "100001");
		M4App.loadBoards(app());
		int i = 0;
		while (!"25".equals(M4App.boards.get(i).get("id"))) i++;
		Dispatcher.direct(app(), M4App.boards.get(i).get("uri") + "?position=" + i);
		com.sylatro.android.Index host = Robolectric.buildActivity(com.sylatro.android.Index.class, started()).setup().get();
		Index page = (Index) host.section.getChildAt(0);
		Host.until(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
		assertEquals("关于我们", host.header_center.getText().toString());
		return page;
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
	}

	@Test
	public void aboutBoardShowsItsBodyAndSendsItsLinksOn() {
		Index page = openAbout();
		ShadowWebView web = shadowOf(page);
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<h1>山城微窝</h1>"));
		WebViewClient client = web.getWebViewClient();

		client.shouldOverrideUrlLoading(page, "tel:02312345678");
		Intent tel = started();
		assertEquals(Intent.ACTION_VIEW, tel.getAction());
		assertEquals("tel:02312345678", tel.getDataString());
		client.shouldOverrideUrlLoading(page, "mailto:hello@mail.example");
		assertEquals("mailto:hello@mail.example", started().getDataString());
		// The body's own link to the news board opens that board with its articles.
		String link = web.getLastLoadDataWithBaseURL().data.replaceAll("(?s).*href=\"(sylatro100001://1.100001/20.article[^\"]*)\".*", "$1");
		client.shouldOverrideUrlLoading(page, link);
		com.sylatro.android.Index board = Host.open(started());
		assertEquals("要闻", board.header_center.getText().toString());
		Host.until(() -> ((VariableListView) ((ViewGroup) board.section.getChildAt(0)).getChildAt(1)).getCount() == 3);
		client.shouldOverrideUrlLoading(page, "https://api.service.example/web/home");
		assertEquals("https://api.service.example/web/home", web.getLastLoadedUrl());
	}
}
