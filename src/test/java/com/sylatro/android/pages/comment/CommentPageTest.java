/*
 * Drives a node's comment page against the ContentServer with a reader signed in. The tests cover
 * listing comments with their replies, replying with the soft keyboard open, paging a long thread
 * through a load bar, and staying empty when the server cannot be reached. signIn clears M4User's
 * token and writes an access_token row into the users table before each test. The static helpers
 * read rows back from the view tree (bodies, texts) or from the server's store (stored), and fake
 * the keyboard by shrinking the section (keyboard).
 */
package com.sylatro.android.pages.comment;

import static com.sylatro.android.Host.find;
import static com.sylatro.android.Host.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.M4User;
import com.sylatro.android.pages.article.ArticleBoardTest;
import com.sylatro.android.views.CommentItemView;
import com.sylatro.android.views.CommentListView;
import com.sylatro.android.views.CommentReplyView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class CommentPageTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	public static final String READER_TOKEN = "1111111111111111-aaaaaaaaaaaaaaaa";

	/** Signs in the way the app keeps a session: the token row of the users table. */
	public static void signIn(String token) {
		M4User.clearAccessToken();
		// Opens sylatro.sqlite at version 2 through Database.DatabaseHelper and inserts the token
		// as a name/value row, closing the handle once the row is written.
		SQLiteDatabase db = new Database.DatabaseHelper(RuntimeEnvironment.getApplication(), "sylatro.sqlite", null, 2).getWritableDatabase();
		db.execSQL("INSERT INTO users (name, value) values (?, ?)", new Object[] { "access_token", token });
		db.close();
	}

	/** The texts of the comment rows, top to bottom, replies after their comment. */
	public static List<String> bodies(com.sylatro.android.Index host) {
		List<String> bodies = new ArrayList<>();
		for (CommentItemView row : find(host.section, CommentItemView.class)) bodies.add(row.comment.body);
		return bodies;
	}

	/** The soft keyboard opening over the bottom of the window: the section shrinks by its height. */
	public static void keyboard(com.sylatro.android.Index host, int height) {
		// Sets the smaller height in the layout params and also lays the section out at once, so
		// the new size is already applied when the page next checks it; for example, a 1280-high
		// section with height 300 ends up at 980.
		ViewGroup.LayoutParams lp = host.section.getLayoutParams();
		lp.height = host.section.getHeight() - height;
		host.section.setLayoutParams(lp);
		host.section.layout(0, 0, host.section.getWidth(), lp.height);
	}

	public static List<JSONObject> stored(String body) {
		List<JSONObject> found = new ArrayList<>();
		// Matches on body text alone; an empty result means the server never stored that comment,
		// and a caller's get(0) then throws.
		for (JSONObject comment : ContentServer.store().comments) if (body.equals(comment.optString("body"))) found.add(comment);
		return found;
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
		signIn(READER_TOKEN);
	}

	@Test
	public void thePageListsTheCommentsWithTheirRepliesAndRepliesToAReply() throws Exception {
		com.sylatro.android.Index host = open("sylatro://1.100001/101.comment");
		Host.until(() -> bodies(host).size() == 2);
		// The reply sits right after its comment, which makes two rows in all.
		assertEquals(List.of("终于通车了！", "上班方便多了。"), bodies(host));

		// Tapping the reply, then the keyboard: the page makes room and names the sub-header, the reply box hears it too.
		find(host.section, CommentItemView.class).get(1).performClick();
		CommentReplyView reply = find(host.navigation, CommentReplyView.class).get(0);
		// The navigation height is saved before the keyboard opens so the doubling can be checked
		// against it.
		int navigation = host.navigation.getLayoutParams().height;
		keyboard(host, 300);
		Host.until(() -> host.navigation.getLayoutParams().height == navigation * 2);
		assertEquals("回复评论", host.sub_header_center.getText().toString());
		assertEquals(-3, reply.getKeyboardState());
		reply.setBody("我也住附近");
		// The sub-header's right button sends the reply, which then shows as the third and last
		// row.
		host.sub_header_right.performClick();
		Host.until(() -> bodies(host).size() == 3);
		assertEquals("我也住附近", bodies(host).get(2));
		JSONObject sent = stored("我也住附近").get(0);
		// List.of compares types as well as values, so the user must be the string "501", while
		// reply_to and comment_id must be the integers 9001 and 9002.
		assertEquals(List.of("501", 9001, 9002), List.of(sent.get("user"), sent.get("reply_to"), sent.get("comment_id")));
		// The first broadcast the app sent must carry the reply's action, body and isReply flag,
		// and the box is emptied afterwards.
		Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(CommentReplyView.RECEIVER_ACTION, broadcast.getAction());
		assertEquals("我也住附近", broadcast.getStringExtra("body"));
		assertTrue(broadcast.getBooleanExtra("isReply", false));
		assertEquals("", reply.getBody());
	}

	@Test
	public void manyCommentsShowTheOldestThreeAndTheLatestAroundALoadBarThatLoadsTwentyAPage() throws Exception {
		// Adds 26 comments on node 102, created one second apart, so c1 is the oldest and c26 the
		// newest.
		for (int i = 1; i <= 26; i++) {
			ContentServer.store().comments.add(new JSONObject().put("id", 1000 + i).put("node", 102).put("user", "502")
					.put("body", "c" + i).put("created_at", 1368500000 + i));
		}
		com.sylatro.android.Index host = open("sylatro://1.100001/102.comment");
		Host.until(() -> bodies(host).size() == 4);
		// The three oldest and the newest show, 4 rows, leaving 22 hidden between them.
		assertEquals(List.of("c1", "c2", "c3", "c26"), bodies(host));
		View bar = find(host.section, com.sylatro.android.views.CommentLoadBarView.class).get(0);
		// The bar offers the next page of 20 out of the 22 hidden.
		assertEquals(List.of("+20", "/22"), texts(bar));

		bar.performClick();
		// One click adds 20 rows, for 24 in all; the bar then holds only the text for the 2 left.
		Host.until(() -> bodies(host).size() == 24);
		assertEquals(List.of("+2"), texts(bar));
		bar.performClick();
		Host.until(() -> bodies(host).size() == 26);
		// After the last page all 26 are in creation order and the bar is no longer shown.
		for (int i = 0; i < 26; i++) assertEquals("c" + (i + 1), bodies(host).get(i));
		assertFalse(bar.isShown());
	}

	/** Offline, the page's count request fails: the page stays empty instead of crashing. */
	@Test
	public void aPageThatCannotReachTheServerStaysEmpty() throws Exception {
		// Routes requests through port 9 on loopback so they are refused; setProxy is static, so
		// the finally block resets it for the tests that follow.
		Http.setProxy("127.0.0.1", 9);
		try {
			com.sylatro.android.Index host = open("sylatro://1.100001/101.comment");
			// After ArticleBoardTest.refused holds, the test sleeps and then drains the main
			// looper, so callbacks posted by the failed request have run before the check.
			Host.until(ArticleBoardTest::refused);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(find(host.section, CommentListView.class).isEmpty());
		} finally {
			Http.setProxy(null, 0);
		}
	}

	/**
	 * Texts of every TextView under the bar, in the order find returns them.
	 */
	static List<String> texts(View bar) {
		List<String> texts = new ArrayList<>();
		for (TextView text : find(bar, TextView.class)) texts.add(text.getText().toString());
		return texts;
	}
}
