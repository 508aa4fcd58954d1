/*
 * Drives a news category through three screens under Robolectric: the category list, the node list
 * it opens, and an article's detail, then back to the pinned article. Each step builds the next
 * activity from the intent the one before it started, so each tap must really start something
 * before follow reads it. The node list and the detail load their content in the background, so
 * the test waits on what they show rather than on fixed steps.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4View;
import com.sylatro.android.pages.news.NewsStandardCategory;
import com.sylatro.android.views.VariableListView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.R;

@RunWith(RobolectricTestRunner.class)
public class ContentListActivityTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/**
	 * Idling first runs any posted adapter updates, so the rows exist as children. pos counts data
	 * rows only, and the header views are skipped: with one header, pos 0 clicks child 1.
	 */
	static void tap(VariableListView list, int pos) {
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(list.getHeaderViewsCount() + pos).performClick();
	}

	/**
	 * Takes the next intent the source started and builds the target from it through setup, which
	 * runs create, start and resume.
	 */
	static <T extends Activity> T follow(Activity from, Class<T> to) {
		return Robolectric.buildActivity(to, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/** Waits for the page to show (BaseActivity.onShow) and reads the article's title. */
	static String title(final ContentDetailActivity detail) {
		Host.until(() -> detail.section.getChildCount() > 0);
		return ((TextView) detail.findViewById(R.id.detail_title)).getText().toString();
	}

	@Test
	public void categoryListsItsNodesAndTheDetailGoesBackToThePinnedOne() throws Exception {
		// An old-style news view with one category (as GET api_app_views gives it): one pinned node, one node.
		M4App.views.clear();
		// The pinned node sits apart from the list's items, so the node list should hold only node
		// 112 and show the pinned bar.
		M4App.views.add(new M4View(null, new JSONObject("{type:'news',use_category:true,items:[{title:'城市规划',"
				+ "pined:[{uri:'111',id:111,title:'新区规划公示',items:[{body:'新区规划方案即日起公示三十天。'}]}],"
				+ "items:[{uri:'112',id:112,title:'跨江大桥设计揭晓',items:[{body:'跨江大桥采用双层桥面设计。'}]}]}]}"), 0));
		Activity tab = Robolectric.buildActivity(Activity.class).setup().get();
		VariableListView categories = new VariableListView(tab);
		tab.setContentView(categories);
		new NewsStandardCategory(tab, M4App.views.get(0), categories);
		tap(categories, 0);

		ContentListActivity list = follow(tab, ContentListActivity.class);
		final VariableListView nodes = (VariableListView) list.findViewById(R.id.list_wrap);
		// The nodes arrive in the background, and a count of exactly 1 shows the pinned node was
		// kept out of the rows.
		Host.until(() -> nodes.getCount() == 1);
		assertEquals(View.VISIBLE, list.findViewById(R.id.piner).getVisibility());
		tap(nodes, 0);

		ContentDetailActivity detail = follow(list, ContentDetailActivity.class);
		assertEquals("跨江大桥设计揭晓", title(detail));
		// The only node has no next one, so next is invisible. Prev finishes this detail and
		// starts a new one for the pinned article.
		assertEquals(View.INVISIBLE, detail.navigation.findViewById(R.id.next).getVisibility());
		detail.navigation.findViewById(R.id.prev).performClick();
		assertTrue(detail.isFinishing());
		assertEquals("新区规划公示", title(follow(detail, ContentDetailActivity.class)));
	}
}
