/*
 * Robolectric tests for PreviewList on an article's preview route: its comment rows, the replies
 * overlay, sending a reply from the keyboard, and loading the next page. Each test signs in with
 * CommentPageTest's reader token against the stub server. rows unwraps the list's header adapter;
 * bodies and replies read each row's map, its "body" and the "total" inside its "replies".
 * Host.until waits for each load to come in.
 */
package com.sylatro.android.views;

import static com.sylatro.android.Host.find;
import static com.sylatro.android.Host.open;
import static com.sylatro.android.pages.comment.CommentPageTest.keyboard;
import static com.sylatro.android.pages.comment.CommentPageTest.signIn;
import static com.sylatro.android.pages.comment.CommentPageTest.stored;
import static org.junit.Assert.assertEquals;

import android.view.inputmethod.EditorInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.pages.comment.CommentPageTest;
import com.sylatro.android.pages.comment.Replies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PreviewListTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/** The comment rows of a list: its adapter without the headers. */
	static ListAdapter rows(PreviewList list) {
		// The cast requires that the list's adapter is wrapped as a HeaderViewListAdapter; the
		// wrapped adapter holds only the comment rows.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	@SuppressWarnings("unchecked")
	static List<String> bodies(PreviewList list) {
		List<String> bodies = new ArrayList<>();
		for (int i = 0; i < rows(list).getCount(); i++) bodies.add((String) ((HashMap<String, Object>) rows(list).getItem(i)).get("body"));
		return bodies;
	}

	@SuppressWarnings("unchecked")
	static int replies(PreviewList list, int row) {
		// Reads the row's nested "replies" map and its "total"; a missing key makes this fail with
		// a NullPointerException.
		return (Integer) ((HashMap<String, Object>) ((HashMap<String, Object>) rows(list).getItem(row)).get("replies")).get("total");
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
		signIn(CommentPageTest.READER_TOKEN);
	}

	@Test
	public void thePreviewListsTheItemsCommentsAndTheirRepliesOpenInAnOverlayThatSendsReplies() {
		com.sylatro.android.Index host = open("sylatro://1.100001/20.article/preview/101");
		PreviewList preview = (PreviewList) host.section.getChildAt(0);
		Host.until(() -> rows(preview).getCount() == 1);
		assertEquals(List.of("终于通车了！"), bodies(preview));
		assertEquals(1, replies(preview, 0));
		// The comment box at the page's foot spans its bar.
		assertEquals(host.getWindow().getDecorView().getWidth(), find(host.navigation, CommentReplyView.class).get(0).getChildAt(0).getWidth());

		// getView with no view to reuse builds a fresh row, and clicking its replies button opens
		// the overlay.
		rows(preview).getView(0, null, preview).findViewById(R.id.replies).performClick();
		Host.until(() -> find(host.getWindow().getDecorView(), Replies.class).size() == 1);
		PreviewList overlay = find(find(host.getWindow().getDecorView(), Replies.class).get(0), PreviewList.class).get(0);
		Host.until(() -> rows(overlay).getCount() == 1);
		assertEquals(List.of("上班方便多了。"), bodies(overlay));

		// The keyboard opens for a reply to that reply: the page and every reply box hear it.
		rows(overlay).getView(0, null, overlay).findViewById(R.id.reply).performClick();
		keyboard(host, 300);
		CommentReplyView reply = find(find(host.getWindow().getDecorView(), Replies.class).get(0), CommentReplyView.class).get(0);
		// After the keyboard opens, both the overlay's reply box and the page's box report state
		// -3.
		assertEquals(-3, reply.getKeyboardState());
		assertEquals(-3, find(host.navigation, CommentReplyView.class).get(0).getKeyboardState());
		reply.setBody("同感");
		// The IME send action sends the reply, just as the keyboard's send key does.
		reply.getBodyObject().onEditorAction(EditorInfo.IME_ACTION_SEND);
		// The page's list refills after the send, so it is read only once it holds its row again.
		Host.until(() -> rows(overlay).getCount() == 2 && rows(preview).getCount() == 1 && replies(preview, 0) == 2);
		assertEquals(List.of("同感", "上班方便多了。"), bodies(overlay));
		// The reply the server stored points to comment 9001 through reply_to.
		assertEquals("9001", stored("同感").get(0).opt("reply_to").toString());
		// The new reply names the author of the reply it answers.
		assertEquals("读者甲", ((HashMap<?, ?>) rows(overlay).getItem(0)).get("receiver_name"));
	}

	@Test
	public void showingTheLastCommentLoadsTheNextPageAndItsRowsOpenTheirOwnReplies() throws Exception {
		// Adds 25 comments on node 102 from user 502, with ids 1001 to 1025 and creation times
		// that rise with i.
		for (int i = 1; i <= 25; i++) {
			ContentServer.store().comments.add(new JSONObject().put("id", 1000 + i).put("node", 102).put("user", "502")
					.put("body", "c" + i).put("created_at", 1368500000 + i));
		}
		com.sylatro.android.Index host = open("sylatro://1.100001/20.article/preview/102");
		PreviewList preview = (PreviewList) host.section.getChildAt(0);
		Host.until(() -> rows(preview).getCount() == 20);
		// The first page holds 20 rows with the newest first, so row i shows c(25 − i).
		assertEquals("c25", bodies(preview).get(0));
		// Building the view for row 19, the last one loaded, loads the next page.
		rows(preview).getView(19, null, preview);
		Host.until(() -> rows(preview).getCount() == 25);
		// The second page adds the last 5, so the oldest, c1, ends up at row 24.
		assertEquals("c1", bodies(preview).get(24));

		// Row 22 is c3, because 25 − 22 = 3.
		rows(preview).getView(22, null, preview).findViewById(R.id.replies).performClick();
		Replies overlay = find(host.getWindow().getDecorView(), Replies.class).get(0);
		// The overlay shows the opened comment's own body in its content view.
		assertEquals("c3", ((TextView) overlay.findViewById(R.id.content)).getText().toString());
	}
}
