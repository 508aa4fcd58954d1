/*
 * Tests sign-in, registration, logout and session checks against the ContentServer that
 * Host.startServer runs, whose store (tokens, favs, follows, nests) the tests read and change
 * directly. Before each test, start clears the app's token and the Weibo sign-in, so each test
 * begins signed out, and weiboAccount supplies the account the SSO handler later signs in with.
 * The helpers drive the screens: privateNestLogin reaches IndependentLoginActivity through the
 * splash, login runs the LoginActivity a screen started and feeds its result back, and next reads
 * the activity a screen started. Tests wait with Host.until for what each background request
 * should bring about.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.sylatro.android.Host;
import com.sylatro.android.Index;
import com.sylatro.android.Leftovers;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;
import com.sylatro.android.pages.article.ArticleBoardTest;
import com.sylatro.android.pages.comment.CommentPageTest;
import com.sylatro.android.views.CommentReplyView;
import com.sylatro.android.views.FavButton;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/** Nobody signed in, on the app or on Weibo. */
	@Before
	public void start() throws Exception {
		Host.startServer();
		M4User.clearAccessToken();
		// With no account, a login that needs Weibo ends cancelled, as the first tap in
		// favFromThePreviewLogsInAndMakesJustThatFavourite shows; only weiboAccount lets it
		// succeed.
		SsoHandler.account = null;
		// Clears the token the Weibo instance holds, so a Weibo session from an earlier test does
		// not carry over.
		Weibo.getInstance("", "").accessToken = null;
	}

	/** The Weibo account the SDK stand-in signs in (the data file's Weibo user 1900000002). */
	public static void weiboAccount() {
		// A fresh Bundle on each call, so a test that changes one key, as
		// aRefusedWeiboSignInEndsTheLoginSignedOut does with access_token, changes only its own
		// account.
		SsoHandler.account = new Bundle();
		SsoHandler.account.putString("uid", "1900000002");
		SsoHandler.account.putString("access_token", "2.00weibo1900000002token");
		SsoHandler.account.putString("expires_in", "3600");
	}

	static boolean faved(String user, int id) {
		// Reads under the store's monitor, so the favs map is not read half-written while the
		// server thread may be changing it.
		synchronized (ContentServer.store()) {
			// A user with no entry gets an empty set, so the answer is false rather than a
			// NullPointerException.
			return ContentServer.store().favs.getOrDefault(user, new LinkedHashSet<>()).contains(id);
		}
	}

	/** The screen the splash opens for the private nest 100002 (reached as a switch reaches it), which it cannot read. */
	static IndependentLoginActivity privateNestLogin() {
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// The launcher's own intent, with the sylatro_num extra choosing nest 100002, goes through
		// the splash as a real start would.
		LoadingActivity splash = StartTest.launch(launcher.putExtra("sylatro_num", "100002"));
		assertFalse(M4App.isCanRead());
		// The splash has found the nest unreadable, and the intent it started next builds the
		// login screen.
		return Robolectric.buildActivity(IndependentLoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
	}

	/**
	 * Sets the text directly, with no key events, which is all the forms read when their buttons
	 * are tapped.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** The registration form, filled in. */
	static IndependentRegistActivity registForm(String email, String screenName, String password) {
		IndependentRegistActivity regist = Robolectric.buildActivity(IndependentRegistActivity.class).setup().get();
		type(regist, R.id.email, email);
		type(regist, R.id.screen_name, screenName);
		type(regist, R.id.password, password);
		return regist;
	}

	/** Runs the LoginActivity the screen started for a result and hands the result back. */
	static LoginActivity login(Activity from) {
		Intent started = shadowOf(from).getNextStartedActivity();
		// The screen must have started LoginActivity itself; any other next activity fails here.
		assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		// LoginActivity signs in on a background request, so its result is only set once it
		// finishes.
		Host.until(login::isFinishing);
		// Hands the code and intent back to the starting screen, as the framework would when the
		// login returns, so the screen's onActivityResult runs.
		shadowOf(from).receiveResult(started, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return login;
	}

	static String next(Activity a) {
		// getNextStartedActivity removes the intent it returns, so a second call sees the activity
		// started after it, or null.
		Intent i = shadowOf(a).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void memberLogsInToThePrivateNestAndGoesOnToItsHome() throws Exception {
		IndependentLoginActivity screen = privateNestLogin();
		type(screen, R.id.email, "member@mail.example");
		type(screen, R.id.password, "member456");
		screen.findViewById(R.id.login_btn).performClick();
		// RESULT_OK, fed back to the screen, is what lets it go on to the splash.
		assertEquals(Activity.RESULT_OK, shadowOf(login(screen)).getResultCode());
		assertTrue(M4App.isCanRead());
		assertEquals("会员乙", M4User.getScreenName());
		// The splash loads the same nest again, now readable, and opens its home on its boards.
		LoadingActivity splash = StartTest.launch(shadowOf(screen).getNextStartedActivity());
		// With the nest now readable, the splash's next screen is the home rather than the login.
		assertEquals(IndexActivity.class.getName(), next(splash));
		List<String> boards = new ArrayList<String>();
		// Collects the loaded boards' titles in order, to compare with the titles StartTest
		// expects for this nest.
		for (HashMap<String, Object> board : M4App.boards) boards.add((String) board.get("title"));
		assertEquals(StartTest.boardTitles("100002"), boards);
	}

	@Test
	public void wrongPasswordStaysOnTheLoginScreen() {
		IndependentLoginActivity screen = privateNestLogin();
		type(screen, R.id.email, "member@mail.example");
		type(screen, R.id.password, "wrong");
		screen.findViewById(R.id.login_btn).performClick();
		// A refused password ends LoginActivity with RESULT_CANCELED, and the screen then starts
		// nothing.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login(screen)).getResultCode());
		assertNull(next(screen));
		assertFalse(M4User.isLogined(app()));
	}

	/** Registers, waits (following the nest), is let in, logs out and logs in again. */
	@Test
	public void newUserRegistersWaitsIsLetInLogsOutAndLogsInAgain() throws Exception {
		IndependentLoginActivity screen = privateNestLogin();
		// The register link starts the registration form, built from that intent.
		screen.findViewById(R.id.regist_link).performClick();
		IndependentRegistActivity regist = Robolectric.buildActivity(IndependentRegistActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		type(regist, R.id.email, "new@mail.example");
		type(regist, R.id.screen_name, "新用户");
		type(regist, R.id.password, "newpass1");
		regist.findViewById(R.id.regist_btn).performClick();
		// The form finishes once registration succeeds and starts the waiting screen, since the
		// new user is not yet a member.
		Host.until(regist::isFinishing);
		IndependentWaittingActivity waiting = Robolectric.buildActivity(IndependentWaittingActivity.class,
				shadowOf(regist).getNextStartedActivity()).setup().get();
		String id = M4User.getId();
		// The waiting screen follows the nest; this waits until the store holds the follow entry
		// for this user's id.
		Host.until(() -> ContentServer.store().follows.contains(id + ":2"));

		// The session outlives the process: the token is read back from the database.
		String token = M4User.getAccessToken();
		M4User.clearAccessToken();
		// With the in-memory token cleared, isLogined still answers true and restores the same
		// token.
		assertTrue(M4User.isLogined(app()));
		assertEquals(token, M4User.getAccessToken());

		// Making the user a member on the server lets the next login read the nest.
		ContentServer.store().nests.get("100002").getJSONArray("members").put(id);
		waiting.findViewById(R.id.logout).performClick();
		// Logout revokes the token on the server; waiting for the store to drop it ensures the
		// request has completed.
		Host.until(() -> !ContentServer.store().tokens.containsKey(token));
		assertFalse(M4User.isLogined(app()));
		// Logout started the login screen again, which is built from that intent.
		screen = Robolectric.buildActivity(IndependentLoginActivity.class, shadowOf(waiting).getNextStartedActivity()).setup().get();
		type(screen, R.id.email, "new@mail.example");
		type(screen, R.id.password, "newpass1");
		screen.findViewById(R.id.login_btn).performClick();
		login(screen);
		// After a successful login the screen starts LoadingActivity, which loads the nest again.
		assertEquals(LoadingActivity.class.getName(), next(screen));
	}

	/** A registration that cannot reach the server stays on its form, with no account. */
	@Test
	public void anOfflineRegistrationStaysOnItsForm() {
		IndependentRegistActivity regist = registForm("offline@mail.example", "离线用户", "offline1");
		Http.setProxy("127.0.0.1", 9);
		try {
			regist.findViewById(R.id.regist_btn).performClick();
			// The progress dialog closing marks the end of the failed request.
			Host.until(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// Restored in finally, so a failing step cannot leave later tests behind the proxy.
			Http.setProxy(null, 0);
		}
		assertFalse(regist.isFinishing());
		assertNull(next(regist));
		assertFalse(M4User.isLogined(app()));
	}

	@Test
	public void takenEmailIsShownOnItsField() {
		// The store already has this email; the one-letter password is there to get its own field
		// error.
		IndependentRegistActivity regist = registForm("reader@mail.example", "另一个读者", "x");
		regist.findViewById(R.id.regist_btn).performClick();
		EditText email = regist.findViewById(R.id.email);
		Host.until(() -> email.getError() != null);
		// The server's answer is split by field: the email gets the taken message, the screen name
		// none, the password its own error.
		assertEquals("该邮箱已被注册", email.getError().toString());
		assertNull(((EditText) regist.findViewById(R.id.screen_name)).getError());
		assertTrue(((EditText) regist.findViewById(R.id.password)).getError() != null);
		assertFalse(regist.isFinishing());
	}

	/** The fav button of article 101 on a screen, once the screen shows it. */
	static FavButton fav101(Activity screen) {
		List<FavButton> favs = new ArrayList<FavButton>();
		// Each check walks the window's views again, clearing the list first so buttons from an
		// earlier pass are not kept.
		Host.until(() -> {
			favs.clear();
			for (FavButton button : Host.find(screen.getWindow().getDecorView(), FavButton.class)) if (button.getFavId() == 101) favs.add(button);
			return !favs.isEmpty();
		});
		return favs.get(0);
	}

	/**
	 * On the public nest, a reader who is not logged in taps the reader's fav button and cancels
	 * the sign-in (no Weibo account yet), then opens the article's preview (互动), favs it there
	 * and signs in with Weibo: that favourite is made, and only that one, while the reader's and
	 * the reply box's fav buttons stay as they were.
	 */
	@Test
	public void favFromThePreviewLogsInAndMakesJustThatFavourite() {
		Index reader = ArticleBoardTest.openReader();
		FavButton readerFav = fav101(reader);
		readerFav.performClick();
		// Without a session the tap starts LoginActivity from the application; waiting until it
		// has been started.
		Host.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		LoginActivity cancelled = Robolectric.buildActivity(LoginActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		// With no Weibo account the login ends cancelled, and the reader's button must be enabled
		// again before the test goes on.
		Host.until(() -> cancelled.isFinishing() && readerFav.isEnabled());
		// The header's right button opens the article's preview, whose fav button is found next.
		reader.header_right.performClick();
		FavButton fav = fav101(Host.open(shadowOf(app()).getNextStartedActivity()));
		// The account is given only now, so this second login succeeds where the first was
		// cancelled.
		weiboAccount();
		fav.performClick();
		Host.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent started = shadowOf(app()).getNextStartedActivity();
		assertNull(started.getStringExtra("login_type"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
		// Waits for all three: the login done, the button usable again, and the server holding the
		// favourite.
		Host.until(() -> login.isFinishing() && fav.isEnabled() && faved(M4User.getId(), 101));
		Leftovers.finish("the favourites still run: ");
		assertEquals("微博读者丙", M4User.getScreenName());
		synchronized (ContentServer.store()) {
			// Exactly one favourite on the server: the cancelled tap on the reader made none.
			assertEquals(new LinkedHashSet<>(List.of(101)), ContentServer.store().favs.get(M4User.getId()));
		}
		// The local favs table holds one row, this button's uri.
		assertEquals(List.of(Map.of("uri", fav.getUri())), Database.select(app(), "favs", new String[] { "uri" }, null, null));
	}

	/** A comment sent without a session goes to login; sent again from the same box, enabled once signed in, it is posted. */
	@Test
	public void commentFromAPageLogsInAndIsSent() {
		Index page = Host.open("sylatro://1.100001/101.comment");
		Host.until(() -> !Host.find(page.navigation, CommentReplyView.class).isEmpty());
		CommentReplyView reply = Host.find(page.navigation, CommentReplyView.class).get(0);
		reply.setBody("登录后再发");
		weiboAccount();
		// With no session, sending starts the login first instead of posting.
		page.sub_header_right.performClick();
		Host.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		Host.until(login::isFinishing);
		// The typed body survives the login, and the box is enabled again so it can be sent.
		assertEquals("登录后再发", reply.getBody());
		assertTrue(reply.getBodyObject().isEnabled());
		page.sub_header_right.performClick();
		// The second send posts; one stored comment with this body shows it was posted once.
		Host.until(() -> CommentPageTest.stored("登录后再发").size() == 1);
		assertEquals(M4User.getId(), CommentPageTest.stored("登录后再发").get(0).optString("user"));
	}

	/** A Weibo account whose user the server refuses ends the login screen, signed out. */
	@Test
	public void aRefusedWeiboSignInEndsTheLoginSignedOut() {
		FavButton fav = fav101(ArticleBoardTest.openReader());
		weiboAccount();
		// Swaps in a token the server refuses; the uid and expiry stay as weiboAccount set them.
		SsoHandler.account.putString("access_token", "2.00refused");
		fav.performClick();
		Host.until(() -> shadowOf(app()).peekNextStartedActivity() != null);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
		Host.until(() -> login.isFinishing() && fav.isEnabled());
		// A refused account ends the login with RESULT_CANCELED, leaving no session.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
		assertFalse(M4User.isLogined(app()));
	}

	@Test
	public void unknownTokenEndsTheSession() throws Exception {
		M4User.setData(app(), new JSONObject().put("access_token", "1111111111111111-aaaaaaaaaaaaaaaa"));
		// A token the store knows verifies and loads that user's screen name.
		assertTrue(M4User.verifyAccessToken(app()));
		assertEquals("读者甲", M4User.getScreenName());
		M4User.setData(app(), new JSONObject().put("access_token", "0123456789abcdef-0123456789abcdef"));
		// A token counts as logged in locally until verifyAccessToken asks the server.
		assertTrue(M4User.isLogined(app()));
		// The server does not know this token, so verification fails and ends the session.
		assertFalse(M4User.verifyAccessToken(app()));
		assertFalse(M4User.isLogined(app()));
	}
}
