/*
 * Tests the Weibo board: the profile and statuses it loads from the stub server, a status with no
 * source, and following. A user with no Weibo session is first sent to login when following. start
 * reuses AccountsTest's start. openBoard builds the home for nest 100001 straight from its stored
 * data, taps the Weibo board, and waits until the list's adapter holds four rows. Tests that
 * change what the server answers edit ContentServer.store's data before calling openBoard.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;
import com.weibo.sdk.android.Weibo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class WeiboTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	@Before
	public void start() throws Exception {
		new AccountsTest().start();
	}

	/** The home of nest 100001, as the start leaves it, with its Weibo board tapped. */
	static ActivityController<WeiboActivity> openBoard() {
		// Sets the current nest and loads its boards without the splash, because the home below is
		// built from M4App's statics.
		M4App.sylatro_num = "100001";
		M4App.exists(app(), "100001");
		M4App.loadBoards(app());
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		int i = 0;
		while (!"sina_weibo".equals(M4App.boards.get(i).get("content_type"))) i++;
		View nav = home.navigation.findViewById(i);
		if (nav == null) { // in the pop-up of the 1x5 bar's last icon
			home.navigation.getChildAt(home.navigation.getChildCount() - 1).performClick();
			nav = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(i);
		}
		nav.performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		// The board's intent carries the Weibo user id from the nest's data.
		assertEquals("1900000001", intent.getStringExtra(WeiboActivity.WEIBO_UID));
		ActivityController<WeiboActivity> board = Robolectric.buildActivity(WeiboActivity.class, intent).setup();
		ListView list = board.get().findViewById(R.id.sina_list);
		// The statuses load in the background. Positions 1 to 3 hold the three statuses the tests
		// read.
		Host.until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		return board;
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void boardShowsTheUsersProfileAndStatuses() {
		WeiboActivity weibo = openBoard().get();
		ListView list = weibo.findViewById(R.id.sina_list);
		assertEquals("山城微窝", text(weibo.section, R.id.sina_screen_name));
		assertEquals("3条微博", text(weibo.section, R.id.sina_weibo_count));
		assertEquals("山城微窝官方微博", text(weibo.section, R.id.sina_verified_reason));
		assertTrue(weibo.header_right.isShown());

		// getView builds a fresh row for a position, so a row can be checked without the list
		// laying it out.
		View first = list.getAdapter().getView(1, null, list);
		assertEquals("轻轨三号线北延伸段今天开通，沿线站点一览。", text(first, R.id.weibo_item_content));
		assertEquals("新浪微博", text(first, R.id.weibo_item_source));
		assertEquals("12", text(first, R.id.weibo_item_repost_count));
		View repost = list.getAdapter().getView(2, null, list);
		assertEquals("解放碑灯光秀本周六晚八点开始。", text(repost, R.id.weibo_item_repost_content));
		// The status at position 3 has no image, so its thumbnail is not shown.
		assertFalse(list.getAdapter().getView(3, null, list).findViewById(R.id.weibo_item_thumbnail).isShown());

		// A thumbnail tap opens a dialog. A tap on the profile area opens the user's page through
		// WebLinkActivity's WEB_LINK extra.
		first.findViewById(R.id.weibo_item_thumbnail).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		weibo.section.findViewById(R.id.sina_profile_upside).performClick();
		assertEquals("http://www.weibo.cn/u/1900000001",
				shadowOf(weibo).getNextStartedActivity().getStringExtra("com.sylatro.android.activities.WebLinkActivity.WEB_LINK"));
	}

	/** A status that names no source still shows, with an empty source line. */
	@Test
	public void aStatusWithoutASourceStillShows() throws Exception {
		// Removes the source of the first user's first status before the board loads it.
		ContentServer.store().data.getJSONObject("weibo").getJSONArray("users").getJSONObject(0)
				.getJSONArray("statuses").getJSONObject(0).remove("source");
		WeiboActivity weibo = openBoard().get();
		ListView list = weibo.findViewById(R.id.sina_list);
		assertEquals("", text(list.getAdapter().getView(1, null, list), R.id.weibo_item_source));
	}

	/** Following without a Weibo session goes to login; once signed in the user follows. */
	@Test
	public void followGoesToLoginThenFollows() {
		ActivityController<WeiboActivity> board = openBoard();
		WeiboActivity weibo = board.get();
		weibo.header_right.performClick();
		Intent login = shadowOf(weibo).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Called before the login screen is built, which finishes itself once sign-in completes.
		AccountsTest.weiboAccount();
		LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		Host.until(signIn::isFinishing);
		assertTrue(M4User.isLogined(app()));
		// Pausing and resuming the board makes it see the new login, so the button reads follow.
		board.pause().resume();

		assertEquals(weibo.getString(R.string.sina_follow), weibo.header_right.getText().toString());
		weibo.header_right.performClick();
		Host.until(() -> weibo.getString(R.string.sina_followed).equals(weibo.header_right.getText().toString()));
		// The stub server records the follow as the two user ids joined by a colon.
		assertTrue(ContentServer.store().data.toString().contains("\"1900000002:1900000001\""));

		// Opened again, the board asks Weibo and shows the user as followed (the timeline's answer,
		// when it comes second, makes the button clickable again: wait on the text).
		WeiboActivity again = openBoard().get();
		Host.until(() -> weibo.getString(R.string.sina_followed).equals(again.header_right.getText().toString()));
	}
}
