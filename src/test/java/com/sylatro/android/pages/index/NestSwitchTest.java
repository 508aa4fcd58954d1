package com.sylatro.android.pages.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.activities.IndexActivity;
import com.sylatro.android.activities.StartTest;
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.about.AboutBoardTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NestSwitchTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	@Before
	public void start() throws Exception {
		Host.startServer();
	}

	/** The about board's link to the nest, then the splash it starts, until it opens the nest's home. */
	static Intent follow(String link) {
		com.sylatro.android.pages.about.Index about = AboutBoardTest.openAbout();
		// Hands the link to the about page's WebViewClient as if it had been tapped.
		shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, link);
		com.sylatro.android.Index host = Host.open(Host.started());
		// The splash started for the link finishes at once and passes the link on to the start.
		assertTrue(host.isFinishing());
		// Launching the start with that intent returns the intent for the nest's home.
		return shadowOf(StartTest.launch(Host.started())).getNextStartedActivity();
	}

	@Test
	public void linkToTheSecondNestLoadsThatNest() {
		assertEquals(IndexActivity.class.getName(), follow("sylatro100001://1.100003").getComponent().getClassName());
		assertEquals("100003", M4App.sylatro_num);
		assertEquals("湖畔微窝", M4App.title);
		assertEquals("小镇新闻", M4App.boards.get(0).get("title"));
	}

	/** From the start's nest, whose bar has its own colour, to a nest with no navigation board: the home's bar is the default one. */
	@Test
	public void aNestWithoutBarColoursDoesNotKeepThePreviousNestsBar() {
		// Opens the start's nest home first, so its own bar colour is in place before the switch.
		Robolectric.buildActivity(IndexActivity.class, shadowOf(StartTest.launch()).getNextStartedActivity()).setup();
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class, follow("sylatro100001://1.100004")).setup().get();
		assertEquals("100004", M4App.sylatro_num);
		// A background that is not a ColorDrawable shows the previous nest's colour was not
		// carried over.
		assertFalse(home.navigation.getBackground() instanceof ColorDrawable);
	}
}
