/*
 * Robolectric test of the reply box on node 103's comment page, signed in through
 * CommentPageTest's helper. It checks the toasts for an empty body and for a 141-character body.
 * It then checks that 140 characters are posted, stored once and listed, and that a second comment
 * sent at once is refused and not stored.
 */
package com.sylatro.android.views;

import static com.sylatro.android.Host.find;
import static com.sylatro.android.Host.open;
import static com.sylatro.android.pages.comment.CommentPageTest.signIn;
import static com.sylatro.android.pages.comment.CommentPageTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.pages.comment.CommentPageTest;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentReplyViewTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	static CommentReplyView replyBox(com.sylatro.android.Index host) {
		// Waits until exactly one reply box sits in the navigation area; with none, or with two,
		// it keeps waiting.
		Host.until(() -> find(host.navigation, CommentReplyView.class).size() == 1);
		return find(host.navigation, CommentReplyView.class).get(0);
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
	}

	@Test
	public void aCommentNeedsOneTo140CharactersAndTenSecondsAfterTheLastOne() {
		signIn(CommentPageTest.READER_TOKEN);
		com.sylatro.android.Index host = open("sylatro://1.100001/103.comment");
		CommentReplyView reply = replyBox(host);
		reply.send();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		reply.setBody("长".repeat(141));
		reply.send();
		assertEquals("评论字数不能超过 140 字.", ShadowToast.getTextOfLatestToast());

		reply.setBody("长".repeat(140));
		reply.send();
		// An emptied body marks the send as finished, so the store and the page are checked only
		// after it.
		Host.until(() -> reply.getBody().isEmpty());
		assertEquals(1, stored("长".repeat(140)).size());
		assertEquals(List.of("长".repeat(140)), CommentPageTest.bodies(host));
		reply.setBody("再说一句");
		reply.send();
		assertEquals("评论间隔不能少于10秒!", ShadowToast.getTextOfLatestToast());
		assertTrue(stored("再说一句").isEmpty());
	}
}
