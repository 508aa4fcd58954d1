package com.sylatro.android.pages.weiwoinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.activities.IndexActivity;
import com.sylatro.android.activities.SettingsActivity;
import com.sylatro.android.framework.data.Data;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;
import com.sylatro.android.views.AsyncImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.vlc.R;

import stubserver.ContentServer;
import stubserver.Store;

@RunWith(RobolectricTestRunner.class)
public class InfoFeedTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	private com.sylatro.android.Index host;
	private Index page;

	/** The nest as the start loads it, then the home's header button (IndexActivity) opens the feed. */
	void openFeed(String num) {
		M4App.exists(app(), num);
		M4App.loadBoards(app());
		Robolectric.buildActivity(IndexActivity.class).setup().get().header_left.performClick();
		// The click only records the intent to start the feed, because Robolectric does not launch
		// started activities itself; here that recorded intent is opened as the host.
		host = Host.open(Host.started());
		page = (Index) host.section.getChildAt(0);
		// Rows arrive from the server asynchronously, so every helper that reads them relies on
		// this wait.
		Host.until(() -> !rows().isEmpty());
	}

	List<HashMap<String, Object>> rows() {
		List<HashMap<String, Object>> rows = new ArrayList<>();
		// Positions below getHeaderViewsCount belong to the list header, so the loop starts there;
		// every later item is cast to the HashMap the adapter holds.
		for (int i = page.getHeaderViewsCount(); i < page.getCount(); i++) rows.add((HashMap<String, Object>) page.getItemAtPosition(i));
		return rows;
	}

	/** The rows as shown: a board's title, or "-" for a time division. */
	String shown() {
		StringBuilder text = new StringBuilder();
		// A row with a "time" key is a time division. For example, "- 图集 - 视频 要闻" reads as a
		// division, one board, a division, then two boards.
		for (HashMap<String, Object> row : rows()) text.append(row.containsKey("time") ? "-" : row.get("title")).append(' ');
		return text.toString().trim();
	}

	/** The row of the board with this title, scrolled into view. */
	View row(String title) {
		for (int i = page.getHeaderViewsCount(); i < page.getCount(); i++) {
			Object item = page.getItemAtPosition(i);
			if (!title.equals(((HashMap<?, ?>) item).get("title"))) continue;
			// setSelection alone does not lay out the newly visible rows; idling the list's looper
			// runs that layout, so the child views exist for the search below.
			page.setSelection(i);
			shadowOf(page.getHandler().getLooper()).idle();
			// Matches by identity: a child is the row only if its tag is the very item object, so
			// this relies on row views being tagged with their items.
			for (int c = 0; c < page.getChildCount(); c++) if (page.getChildAt(c).getTag() == item) return page.getChildAt(c);
		}
		throw new AssertionError("no row " + title);
	}

	static boolean showsText(View view, String text) {
		// A matching TextView counts only if it is actually shown. A hidden match returns false
		// for that branch, and the search goes on among its siblings.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.isShown();
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			if (showsText(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	static AsyncImageView image(View view) {
		// Searches depth-first and gives the first AsyncImageView in child order, or null when the
		// tree has none.
		if (view instanceof AsyncImageView) return (AsyncImageView) view;
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			AsyncImageView image = image(((android.view.ViewGroup) view).getChildAt(i));
			if (image != null) return image;
		}
		return null;
	}

	/** The banner pulled down far enough to arm the refresh, then let go. */
	void pullToRefresh() {
		// The drag is four banner heights plus 40 px; a 60 px banner, for example, gives 280 px.
		// The three events are 50 ms apart and share one down time.
		float dy = host.header.getLayoutParams().height * 4 + 40;
		long t = SystemClock.uptimeMillis();
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10 + dy, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10 + dy, 0));
		View loading = page.findViewById(R.id.loading);
		// The loading view must be visible right after release, which shows that the pull armed
		// the refresh; the wait then covers the reload.
		assertEquals(View.VISIBLE, loading.getVisibility());
		Host.until(() -> loading.getVisibility() == View.INVISIBLE);
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
		// Clears any access token so each test starts signed out; the long-press test signs in on
		// its own.
		M4User.clearAccessToken();
	}

	@Test
	public void feedShowsTheRecentItemsInTimeSectionsWithTabsTapsAndSettings() {
		openFeed("100001");
		// This expected order, with "-" for each time division, comes back after every step that
		// must leave the feed unchanged.
		assertEquals("- 图集 - 视频 要闻 电台 - 专题", shown());
		TextView title = page.findViewById(R.id.sylatro_title);
		assertEquals("山城微窝", title.getText().toString());
		// Index 2 of getCompoundDrawables is the drawable at the end of the text, so the title
		// must carry an icon there.
		assertNotNull(title.getCompoundDrawables()[2]);

		page.findViewById(R.id.sylatro_home_tabs_introduction).performClick();
		// The introduction tab leaves no rows and shows its text instead; the new-things tab then
		// brings the same rows back.
		assertEquals("", shown());
		assertTrue(showsText(page, "山城微窝汇集本地新闻、图片、视频和电台。"));
		page.findViewById(R.id.sylatro_home_tabs_newthings).performClick();
		assertEquals("- 图集 - 视频 要闻 电台 - 专题", shown());

		// 视频's one update (131) shows its own duration.
		assertTrue(showsText(row("视频"), ContentServer.store().nodes.get(131).optString("duration")));
		AsyncImageView picture = image(row("要闻"));
		// The picture loads asynchronously, so the test waits for it before tapping the row.
		Host.until(() -> picture.getDrawable() != null);
		row("要闻").performClick();
		Intent article = Host.started();
		assertTrue(article.getDataString(), article.getDataString().startsWith("sylatro://1.100001/20.article/preview/101?"));
		// The preview's Data extra carries the board's items, and this board has two.
		assertEquals(2, ((List<?>) ((Data) article.getSerializableExtra("data")).getData().get("items")).size());
		// Building an Index activity from that intent shows that the link leads to an article
		// Preview page.
		com.sylatro.android.Index preview = Robolectric.buildActivity(com.sylatro.android.Index.class, article).setup().get();
		assertEquals(com.sylatro.android.pages.article.Preview.class, preview.section.getChildAt(0).getClass());
		row("图集").performClick();
		Intent photos = Host.started();
		assertTrue(photos.getDataString(), photos.getDataString().startsWith("sylatro://1.100001/22.photo?") && photos.getDataString().contains("section_type=cates"));

		// The settings button is the header's last child.
		host.header.getChildAt(host.header.getChildCount() - 1).performClick();
		assertEquals(SettingsActivity.class.getName(), Host.started().getComponent().getClassName());
	}

	@Test
	public void refreshThatFindsNothingNewKeepsTheRowsAndANewNodeComesFirst() throws Exception {
		openFeed("100001");
		// Index 0 is a time division, so index 1 is the first board row. The assertSame below
		// shows that a refresh finding nothing new keeps the same row objects instead of
		// rebuilding them.
		HashMap<String, Object> first = rows().get(1);
		pullToRefresh();
		assertEquals("- 图集 - 视频 要闻 电台 - 专题", shown());
		assertSame(first, rows().get(1));

		Store store = ContentServer.store();
		// Rebuilds the store's nodes with 104 inserted ahead of the rest, which keep their
		// previous order.
		Map<Integer, JSONObject> nodes = new LinkedHashMap<>(store.nodes);
		store.nodes.clear();
		store.nodes.put(104, new JSONObject("{\"id\":104,\"board\":20,\"title\":\"新桥\",\"published_at\":\"Tue, 14 May 2013 09:00:00 GMT\"}"));
		store.nodes.putAll(nodes);
		pullToRefresh();
		// The new node adds its own division and its board-20 row ahead of all the old rows.
		assertEquals("- 要闻 - 图集 - 视频 要闻 电台 - 专题", shown());
	}

	@Test
	public void longPressMenuFavsCommentsAndOpensTheBoard() throws Exception {
		openFeed("100003");
		assertEquals("- 小镇新闻 湖光", shown());
		// This row's long-press menu has one item. Each call to menu long-presses again and opens
		// a new dialog, which is why the next line calls it a second time.
		assertEquals(1, menu("小镇新闻").getListView().getCount());
		// "查看更多" opens the board at its place in the nest's boards, with its items.
		shadowOf(menu("小镇新闻")).clickOnItem(0);
		com.sylatro.android.Index board = Host.open(Host.started());
		assertEquals("sylatro://1.100003/61.article?position=0", board.getIntent().getDataString());
		assertEquals("小镇新闻", board.header_center.getText().toString());
		Host.until(() -> showsText(board.section, "湖畔步道完工") && showsText(board.section, "小镇集市开张"));

		menu("湖光");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("sylatro://1.100003/171.comment", Host.started().getDataString());

		// Signs in user 501 by setting the account data directly, so the fav request carries that
		// user's token.
		M4User.setData(app(), new JSONObject("{\"access_token\":\"1111111111111111-aaaaaaaaaaaaaaaa\",\"user\":{\"user\":{\"id\":\"501\",\"member_id\":\"501\"}}}"));
		shadowOf(menu("湖光")).clickOnItem(0);
		// The fav reaches the store through the server, so the test waits until user 501's favs
		// contain node 171.
		Host.until(() -> ContentServer.store().favs.getOrDefault("501", new java.util.LinkedHashSet<>()).contains(171));
	}

	/**
	 * Fails unless the long press is handled, then returns the menu dialog that the press opened.
	 */
	AlertDialog menu(String title) {
		assertTrue(row(title).performLongClick());
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
