/*
 * Robolectric tests that open the article board from a tap on the home screen, or straight from a
 * board route, and follow its links to the category, reader and preview pages, all served by a
 * local stub server started before each test. The helpers chain together: Host.open shows a route,
 * page takes the page view, tap clicks a visible row, and follow shows whatever that click
 * started. Each test therefore opens a board, waits with Host.until for its rows, taps, and
 * follows to the next page. openReader is public so that FavButtonTest can reach the reader the
 * same way. The offline test changes the process-wide Http proxy and puts it back in a finally
 * block.
 */
package com.sylatro.android.pages.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.activities.IndexActivity;
import com.sylatro.android.activities.StartTest;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.IconView;
import com.sylatro.android.views.ShareButton;
import com.sylatro.android.views.VariableListView;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.R;
import org.videolan.vlc.VideoPlayerActivity;

/** The article board from the home's tap, and the pages its links open: category, reader, preview. */

@RunWith(RobolectricTestRunner.class)
public class ArticleBoardTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/** Loads the nest's boards the way the start does. */
	static void loadNest(String num) {
		// The static nest number is set before exists and loadBoards run, so both calls get the
		// same nest that num names.
		M4App.sylatro_num = num;
		M4App.exists(app(), num);
		M4App.loadBoards(app());
	}

	static int position(String boardId) {
		// Linear scan of M4App.boards for the board map whose "id" equals boardId, returning the
		// first match's index.
		for (int i = 0; i < M4App.boards.size(); i++) if (boardId.equals(M4App.boards.get(i).get("id"))) return i;
		// A missing board fails the test here with its id, instead of handing back an index such
		// as -1 that would fail later.
		throw new AssertionError("no board " + boardId);
	}

	/** Follows what Dispatcher.direct started into the router host and shows it. */
	static com.sylatro.android.Index follow() {
		// Takes the page that the last Dispatcher.direct call started and shows it in a router
		// host, so a test goes on from a tap to the page it opened.
		return Host.open(Host.started());
	}

	static View page(com.sylatro.android.Index host) {
		// The page a host shows is the first child of its section container.
		return host.section.getChildAt(0);
	}

	/** Taps row pos of a VariableListView the way a finger does: a click on the row. */
	static void tap(VariableListView list, int pos) {
		// Runs the pending main-thread work first, so the list has laid out its rows before a
		// child is picked by index.
		shadowOf(Looper.getMainLooper()).idle();
		// Turns an adapter position into a child index: header count plus pos minus the first
		// visible position. For example, one header, pos 0 and the first visible position 0 give
		// child 1. This only works while the row is on screen.
		list.getChildAt(list.getHeaderViewsCount() + pos - list.getFirstVisiblePosition()).performClick();
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
	}

	/**
	 * Depth-first search for the first IconView whose title matches, taken in child order; returns
	 * null when nothing matches.
	 */
	static View find(View view, String title) {
		if (view instanceof IconView && title.equals(((IconView) view).getTitleString())) return view;
		// The instanceof test sits in the loop condition, so a leaf view never enters the loop and
		// falls through to null.
		for (int c = 0; view instanceof ViewGroup && c < ((ViewGroup) view).getChildCount(); c++) {
			View found = find(((ViewGroup) view).getChildAt(c), title);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void tappingTheArticleBoardOnTheHomeShowsItsArticles() {
		// Builds the home screen from the intent that the launched start activity started next, so
		// the home opens the way a real start would reach it.
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class, shadowOf(StartTest.launch()).getNextStartedActivity()).setup().get();
		// If no icon has this title, find returns null and the click fails the test with a
		// NullPointerException.
		find(home.getWindow().getDecorView(), "要闻").performClick();
		com.sylatro.android.Index host = follow();
		final Index page = (Index) page(host);
		final VariableListView list = (VariableListView) page.getChildAt(1);
		Host.until(() -> list.getCount() == 3);
		assertEquals("要闻", host.header_center.getText().toString());
		// The page's first child is hidden once the articles have loaded.
		assertEquals(View.GONE, page.getChildAt(0).getVisibility());
		// The list's end is in view: pull-up loading runs once, and then the screen settles.
		Host.until(() -> {
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			return shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	@Test
	public void categoryShowsItsArticles() {
		final Index board = (Index) page(Host.open(Host.boardRoute("100001", "21")));
		final VariableListView categories = (VariableListView) board.getChildAt(1);
		// Board 21 lists two categories; the second one (pos 1) is tapped below.
		Host.until(() -> categories.getCount() == 2);
		tap(categories, 1);
		com.sylatro.android.Index host = follow();
		final Cates page = (Cates) page(host);
		final VariableListView list = (VariableListView) page.getChildAt(1);
		Host.until(() -> list.getCount() == 2);
		// The host's header takes the title of the category that was tapped.
		assertEquals("美食地图", host.header_center.getText().toString());
	}

	/** The reader of article 101, tapped first in the list of its board (20) on the public nest 100001. */
	public static com.sylatro.android.Index openReader() {
		Index board = (Index) page(Host.open(Host.boardRoute("100001", "20")));
		final VariableListView list = (VariableListView) board.getChildAt(1);
		// Board 20 holds three rows, and row 0 is article 101.
		Host.until(() -> list.getCount() == 3);
		tap(list, 0);
		return follow();
	}

	static WebView body(View page) {
		// Looks up the view with id 0 and then the R.id.content WebView inside it; the cast fails
		// if that view is not a WebView.
		return (WebView) page.findViewById(0).findViewById(R.id.content);
	}

	@Test
	public void readerShowsTheBodyAndCyclesTheFontSize() {
		com.sylatro.android.Index host = openReader();
		final Nodes page = (Nodes) page(host);
		// Waits for the header's interaction count, so the article's data has arrived before the
		// body is read.
		Host.until(() -> host.header_right.getText().toString().equals("互动(1)"));
		WebView content = body(page);
		// The WebView shadow keeps the last loadDataWithBaseURL call, and data is the HTML the
		// page handed it.
		String html = shadowOf(content).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("轻轨三号线延长段今日正式通车"));
		// The body's script (it can dispatch the app's links) comes over https.
		assertTrue(html, html.contains("src=\"https://assets.example/js/editor-content.min.js\""));
		// size ends as the last ImageButton in the header other than the back button; if there is
		// none it stays null and the click below fails.
		View size = null;
		for (int c = 0; c < host.header.getChildCount(); c++) {
			View v = host.header.getChildAt(c);
			if (v instanceof ImageButton && v != host.header_left) size = v;
		}
		// The share button carries the title and a second line, joined by a newline.
		assertEquals("轻轨三号线延长段今日通车\n新增六座车站", ((ShareButton) host.navigation.findViewById(R.id.share)).getContent());
		size.performClick();
		// One click sets the large size, through a javascript: URL that calls the body's own
		// script.
		assertEquals("javascript:switchFontSize('large')", shadowOf(content).getLastLoadedUrl());
		size.performClick();
		size.performClick();
		// Two more clicks after large land on medium, so the sizes cycle; only these two points of
		// the cycle are checked.
		assertEquals("javascript:switchFontSize('medium')", shadowOf(content).getLastLoadedUrl());
	}

	/** A tap on the body's link to a video file asks the app's own package to view it: the player (a VLC stand-in) gets it. */
	@Test
	public void aVideoLinkInTheBodyGoesToThePlayer() {
		com.sylatro.android.Index host = openReader();
		WebView content = body(page(host));
		Host.until(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
		String link = "https://api.service.example/media/video/131.mp4";
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains(link));
		// Calls the page's WebViewClient directly with the link, just as a tap inside the body
		// would.
		shadowOf(content).getWebViewClient().shouldOverrideUrlLoading(content, link);
		Intent view = shadowOf(app()).getNextStartedActivity();
		// Resolves the started intent through the package manager to find which activity of the
		// app handles it.
		ActivityInfo player = app().getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(VideoPlayerActivity.class.getName(), player.name);
		// The controller is one instance for the whole run; it is stopped before the player
		// starts, and afterwards its playlist must hold just this link.
		AudioServiceController.getInstance().stop();
		// setClassName makes the intent explicit for the resolved component, so Robolectric builds
		// exactly that activity.
		Activity started = Robolectric.buildActivity(VideoPlayerActivity.class, view.setClassName(player.packageName, player.name)).setup().get();
		assertEquals(List.of(link), AudioServiceController.getInstance().playlist);
		// The player is already finishing once it has been set up.
		assertTrue(started.isFinishing());
	}

	@Test
	public void previewShowsExcerptsAndSeeAllGoesBack() {
		com.sylatro.android.Index reader = openReader();
		Host.until(() -> reader.header_right.getText().toString().equals("互动(1)"));
		// The header's interaction button opens the preview of the article's comments.
		reader.header_right.performClick();
		com.sylatro.android.Index host = follow();
		final Preview page = (Preview) page(host);
		Host.until(() -> page.getContentPager().getAdapter().getCount() == 3);
		assertEquals("要闻", host.header_center.getText().toString());
		String html = shadowOf(body(page.getContentPager())).getLastLoadDataWithBaseURL().data;
		// The preview's first page shows the article body together with its stylesheet.
		assertTrue(html, html.contains("轻轨三号线延长段今日正式通车") && html.contains("webview.min.css"));
		// The sub-header's see-all button closes the preview host, which takes the user back.
		host.sub_header_right.performClick();
		assertTrue(host.isFinishing());
	}

	/** Pulled down past its header and let go, the list refreshes and then closes its header. */
	@Test
	public void aPullDownRefreshesAndClosesItsHeaderAgain() {
		final Index page = (Index) page(Host.open(Host.boardRoute("100001", "20")));
		final VariableListView list = (VariableListView) page.getChildAt(1);
		Host.until(() -> list.getCount() == 3);
		// All four events share one timestamp. The finger goes down at y 10, moves to 300 and then
		// 600, and lifts at 600, a pull of 590 px.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 600, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
		// The refresh has started as soon as the finger lifts, before any wait.
		assertTrue(list.isRefreshing());
		// Once the header is hidden, the refresh must have ended and the list must be scrolled
		// back to 0.
		Host.until(() -> list.getHeader().getVisibility() == View.GONE);
		assertFalse(list.isRefreshing());
		assertEquals(0, list.getScrollY());
	}

	/** The route's action fails (onLoadError) when the server can't be reached: the cached rows stay. */
	@Test
	public void boardKeepsItsCachedRowsWhenTheServerCannotBeReached() {
		String uri = Host.boardRoute("100001", "20");
		// The first visit loads the board online and fills its cache. The second visit sends Http
		// through a local address that the test expects to refuse connections.
		for (int visit = 0; visit < 2; visit++) {
			if (visit == 1) Http.setProxy("127.0.0.1", 9);
			final boolean offline = visit == 1;
			try {
				final Index page = (Index) page(Host.open(uri));
				final VariableListView list = (VariableListView) page.getChildAt(1);
				// Offline, the three rows are there at once, before any wait, so they come from
				// the cache.
				if (offline) assertEquals(3, list.getCount());
				// The offline visit also waits until a refused connection has been logged, so the
				// failure has really happened while the rows stay in place.
				Host.until(() -> list.getCount() == 3 && (!offline || refused()));
				assertEquals(View.GONE, page.getChildAt(0).getVisibility());
			} finally {
				// The proxy is reset even when an assertion fails, so later visits and tests reach
				// the stub server.
				Http.setProxy(null, 0);
			}
		}
	}

	public static boolean refused() {
		// Searches Robolectric's captured log for a "Net-Http" entry that mentions
		// ConnectException.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Net-Http")) {
			if (item.msg.contains("ConnectException")) return true;
		}
		return false;
	}
}
