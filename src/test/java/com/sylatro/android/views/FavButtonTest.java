/*
 * Tests the reader's fav button end to end, with user 501 signed in through the app's own
 * LoginActivity. login is public so other tests can reuse it: it clears the token, sets the nest,
 * runs the login screen with its credentials as extras until that screen finishes, and then loads
 * the boards. Each fav or unfav is checked on both sides, in the stub server's favs set through
 * serverHas and in M4User's local record.
 */
package com.sylatro.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;

import android.content.Intent;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.activities.LoginActivity;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;
import com.sylatro.android.pages.article.ArticleBoardTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FavButtonTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/** Signs user 501 in through the app's own login screen, and loads nest 100001 as the start does. */
	public static void login() {
		// Clearing the token first means isLogined can only pass because of this login.
		M4User.clearAccessToken();
		M4App.sylatro_num = "100001";
		Intent i = new Intent(app(), LoginActivity.class);
		i.putExtra("login_type", "sylatro");
		i.putExtra("account", "reader@mail.example");
		i.putExtra("password", "secret123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		// The login screen finishes itself once the sign-in succeeds, so this waits for that.
		Host.until(login::isFinishing);
		assertTrue(M4User.isLogined(app()));
		M4App.loadBoards(app());
	}

	static boolean serverHas(int id) {
		// Reads favs while holding the store's monitor. A user with no set gets an empty one,
		// which gives false.
		synchronized (ContentServer.store()) {
			return ContentServer.store().favs.getOrDefault("501", new java.util.LinkedHashSet<>()).contains(id);
		}
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
		login();
	}

	/** The reader's fav button, on article 101 tapped in the list of board 20. */
	static FavButton reader() {
		final FavButton fav = (FavButton) ArticleBoardTest.openReader().navigation.findViewById(R.id.fav);
		// The button's fav id becomes 101 only once the article has loaded into it.
		Host.until(() -> fav.getFavId() == 101);
		return fav;
	}

	@Test
	public void readerFavsThenUnfavsTheArticle() {
		final FavButton fav = reader();
		fav.performClick();
		// The button is disabled while its request runs; the wait ends when it is enabled again
		// and the server holds the fav.
		Host.until(() -> fav.isEnabled() && serverHas(101));
		assertTrue(M4User.isFaved(app(), fav.getUri(), 101));
		// The first group of local favs starts with the article, under its title.
		assertEquals("轻轨三号线延长段今日通车", M4User.getFavs(app()).get(0).get(0).title);

		fav.performClick();
		Host.until(() -> fav.isEnabled() && !serverHas(101));
		assertFalse(M4User.isFaved(app(), fav.getUri(), 101));
		// After the unfav, that first group is empty.
		assertEquals(0, M4User.getFavs(app()).get(0).size());
	}
}
