package com.sylatro.android.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.sylatro.android.Host;
import com.sylatro.android.Index;
import com.sylatro.android.Leftovers;
import com.sylatro.android.activities.LoginActivity;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;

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
		M4User.clearAccessToken();
		M4App.sylatro_num = "100001";
		Intent i = new Intent(app(), LoginActivity.class);
		i.putExtra("login_type", "sylatro");
		i.putExtra("account", "reader@mail.example");
		i.putExtra("password", "secret123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, i).setup().get();
		Host.until(login::isFinishing);
		assertTrue(M4User.isLogined(app()));
		M4App.loadBoards(app());
	}

	static boolean serverHas(int id) {
		synchronized (ContentServer.store()) {
			return ContentServer.store().favs.getOrDefault("501", new java.util.LinkedHashSet<>()).contains(id);
		}
	}

	@Before
	public void start() throws Exception {
		Host.startServer();
		login();
	}

	/** Follows what the app started into the router host and shows it. */
	static Index follow() {
		return Robolectric.buildActivity(Index.class, shadowOf(app()).getNextStartedActivity()).setup().get();
	}

	/** The reader's fav button, on article 101 tapped in the list of board 20. */
	static FavButton reader() {
		int i = 0;
		while (!"20".equals(M4App.boards.get(i).get("id"))) i++;
		Dispatcher.direct(app(), M4App.boards.get(i).get("uri") + "?position=" + i);
		final VariableListView list = (VariableListView) ((ViewGroup) follow().section.getChildAt(0)).getChildAt(1);
		Host.until(() -> list.getCount() == 3);
		list.getChildAt(list.getHeaderViewsCount()).performClick();
		final FavButton fav = (FavButton) follow().navigation.findViewById(R.id.fav);
		Host.until(() -> fav.getId() == 101);
		return fav;
	}

	@Test
	public void readerFavsThenUnfavsTheArticle() {
		final FavButton fav = reader();
		fav.performClick();
		Host.until(() -> fav.isEnabled() && serverHas(101));
		assertTrue(M4User.isFaved(app(), fav.getUri(), 101));
		assertEquals("轻轨三号线延长段今日通车", M4User.getFavs(app()).get(0).get(0).title);

		fav.performClick();
		Host.until(() -> fav.isEnabled() && !serverHas(101));
		assertFalse(M4User.isFaved(app(), fav.getUri(), 101));
		assertEquals(0, M4User.getFavs(app()).get(0).size());
	}

	/** The broadcast LoginActivity sends once signed in resumes the fav once (the button from a layout listens once). */
	@Test
	public void theLoginBroadcastFavsOnce() {
		final FavButton fav = reader();
		app().sendBroadcast(new Intent(FavButton.RECEIVER_ACTION));
		Host.until(() -> fav.isEnabled() && serverHas(101));
		assertTrue(M4User.isFaved(app(), fav.getUri(), 101));
	}
}
