package com.sylatro.android.pages.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.activities.IndexActivity;
import com.sylatro.android.activities.LoadingActivity;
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

	@Test
	public void linkToTheSecondNestLoadsThatNest() {
		// the about board's link to nest 100003
		com.sylatro.android.pages.about.Index about = AboutBoardTest.openAbout();
		shadowOf(about).getWebViewClient().shouldOverrideUrlLoading(about, "sylatro100001://1.100003");
		com.sylatro.android.Index host = Host.open(Host.started());
		assertTrue(host.isFinishing());

		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, Host.started()).setup().get();
		Host.until(splash::isFinishing);
		assertEquals(IndexActivity.class.getName(), Host.started().getComponent().getClassName());
		assertEquals("100003", M4App.sylatro_num);
		assertEquals("湖畔微窝", M4App.title);
		assertEquals("小镇新闻", M4App.boards.get(0).get("title"));
	}
}
