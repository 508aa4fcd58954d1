/*
 * Robolectric tests of the share button on the reader page of article 101, set up the same way
 * AccountsTest sets up its own tests. Channels are chosen by index in the share dialog: 0 starts
 * an SMS intent, 1 a mailto intent, 2 opens the Weibo share dialog and 3 shows a toast. Weibo
 * posts end up in the content server's store, which latestStatus reads.
 */
package com.sylatro.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.activities.AccountsTest;
import com.sylatro.android.activities.LoginActivity;
import com.sylatro.android.pages.article.ArticleBoardTest;
import com.weibo.sdk.android.Weibo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	@Before
	public void start() throws Exception {
		// Reuses AccountsTest's @Before, so the server and account state match those tests.
		new AccountsTest().start();
	}

	/** The reader page of article 101 and its share button, once it holds the article. */
	static ShareButton reader() {
		ShareButton share = ArticleBoardTest.openReader().navigation.findViewById(R.id.share);
		// The share text is filled in once the article has loaded; until then getContent is null.
		Host.until(() -> share.getContent() != null);
		return share;
	}

	static void choose(ShareButton share, int channel) {
		share.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(channel);
	}

	static JSONObject latestStatus() throws Exception {
		// Reads under the store's lock, so the read cannot interleave with any write made under
		// that same lock.
		synchronized (ContentServer.store()) {
			return ContentServer.store().data.getJSONObject("weibo").getJSONArray("users").getJSONObject(1).getJSONArray("statuses").optJSONObject(0);
		}
	}

	@Test
	public void shareButtonOffersItsChannels() {
		ShareButton share = reader();
		share.performClick();
		// The share dialog has four items, one per channel.
		assertEquals(4, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// getNextStartedActivity takes intents from the application's queue in order, so each
		// check sees the intent of the choice just made.
		Intent sms = shadowOf(app()).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(share.getContent(), sms.getStringExtra("sms_body"));

		choose(share, 1);
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals("mailto:", mail.getDataString());
		assertEquals(share.getContent(), mail.getStringExtra(Intent.EXTRA_TEXT));

		choose(share, 3);
		assertEquals("腾讯微博分享功能即将推出!!!", ShadowToast.getTextOfLatestToast());

		choose(share, 2);
		WeiboShareDialog weibo = (WeiboShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(weibo.isShowing());
		assertEquals(share.getContent(), ((EditText) weibo.findViewById(R.id.weibo_share_text)).getText().toString());
	}

	/** Posting without a Weibo session goes to login; once signed in the text is posted. */
	@Test
	public void postGoesToLoginThenPostsTheText() throws Exception {
		ShareButton share = reader();
		choose(share, 2);
		WeiboShareDialog weibo = (WeiboShareDialog) ShadowDialog.getLatestDialog();
		// Without a Weibo session the commit starts LoginActivity instead of posting.
		weibo.findViewById(R.id.weibo_share_commit).performClick();
		Intent login = shadowOf(app()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Prepares the Weibo account before the login screen runs. Building LoginActivity from the
		// recorded intent then signs in and finishes the activity.
		AccountsTest.weiboAccount();
		LoginActivity signIn = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		Host.until(signIn::isFinishing);

		// The same dialog stays in use after login; the second commit posts, and the dialog closes
		// once the post is done.
		weibo.findViewById(R.id.weibo_share_commit).performClick();
		Host.until(() -> !weibo.isShowing());
		assertEquals(share.getContent(), latestStatus().getString("text"));
		assertEquals(false, latestStatus().getBoolean("picture"));
	}

	@Test
	public void postWithAPictureUploadsIt() throws Exception {
		ShareButton share = reader();
		// Sets a Weibo token on the SDK singleton directly and skips the login path, so the first
		// commit posts at once.
		Weibo.getInstance("", "").accessToken = new com.weibo.sdk.android.Oauth2AccessToken("2.00weibo1900000002token", "3600");
		// Any bitmap makes the post carry a picture, which the store records as picture true.
		share.setImage(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		choose(share, 2);
		WeiboShareDialog weibo = (WeiboShareDialog) ShadowDialog.getLatestDialog();
		weibo.findViewById(R.id.weibo_share_commit).performClick();
		Host.until(() -> !weibo.isShowing());
		assertEquals(share.getContent(), latestStatus().getString("text"));
		assertEquals(true, latestStatus().getBoolean("picture"));
	}
}
