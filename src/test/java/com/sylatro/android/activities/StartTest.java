/*
 * Tests the app's start from the launcher: the splash loading nest 100001, the home's board
 * layouts in every display mode, the style download service and the check-in service. All of it
 * runs against the stub content server started before each test. launch and tapBoard are static so
 * other test classes reach their boards through the same real start. launch waits first for the
 * splash to finish and then for every background thread, so later steps read a settled M4App. The
 * boards in the server's data file, read through ContentServer.store, are the expected values the
 * screens are compared against.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.example.android.bitmapfun.util.ImageResizer;
import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.models.M4App;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.services.StatisticalService;
import com.sylatro.android.views.IconView;
import com.sylatro.android.views.IndicatorView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() throws Exception {
		Host.startServer();
	}

	/** Launches the app as Android does and waits until the splash has opened the next screen and its load has ended. */
	public static LoadingActivity launch() {
		// The launcher intent resolved for the package, as a real launch from the home screen
		// would use.
		Application app = RuntimeEnvironment.getApplication();
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public static LoadingActivity launch(Intent intent) {
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
		// The splash finishes itself once it has opened the next screen. Leftovers.finish then
		// waits for the load threads, so what they posted to the main looper has also run.
		Host.until(splash::isFinishing);
		Leftovers.finish("the splash's load still runs: ");
		return splash;
	}

	/**
	 * From the program's start: the splash, the home, then a tap on the board of this type (in the
	 * bar or in the "more" pop-up). Returns what the home started.
	 */
	static Intent tapBoard(String type) {
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class, shadowOf(launch()).getNextStartedActivity()).setup().get();
		// The home gives each board view its index in M4App.boards as its id. If several boards
		// have the type, the last one wins; if none has it, position stays -1.
		int position = -1;
		for (int i = 0; i < M4App.boards.size(); i++) if (type.equals(M4App.boards.get(i).get("content_type"))) position = i;
		// A board beyond the bar is not in the home's layout, so the lookup is null. Clicking the
		// icon with id -1 then opens the pop-up that holds the board.
		View board = home.findViewById(position);
		if (board == null) {
			for (IconView icon : icons(home.getWindow().getDecorView(), new ArrayList<IconView>())) if (icon.getId() == -1) icon.performClick();
			board = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(position);
		}
		board.performClick();
		return shadowOf(home).getNextStartedActivity();
	}

	/** The visible boards of a nest in the data file, in its order. */
	static List<String> boardTitles(String num) throws Exception {
		// Navigation and splash entries are not shown as boards. A board counts unless its visible
		// flag is false, because a missing flag means visible.
		List<String> titles = new ArrayList<String>();
		for (JSONObject board : ContentServer.store().boardsOf(num)) {
			String type = board.getString("content_type");
			if (!type.equals("navigation") && !type.equals("splash") && board.optBoolean("visible", true)) titles.add(board.getString("title"));
		}
		return titles;
	}

	/**
	 * Collects IconViews depth first in child order, which the title lists are compared in. It
	 * does not look inside an IconView.
	 */
	static List<IconView> icons(View view, List<IconView> into) {
		if (view instanceof IconView) into.add((IconView) view);
		else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) icons(((ViewGroup) view).getChildAt(i), into);
		return into;
	}

	static List<String> titles(View view) {
		List<String> titles = new ArrayList<String>();
		// Icons with an empty title are left out of the list.
		for (IconView icon : icons(view, new ArrayList<IconView>())) if (icon.getTitleString().length() > 0) titles.add(icon.getTitleString());
		return titles;
	}

	@Test
	public void splashLoadsTheNestAndOpensTheHomeWithItsBoardsInOrder() throws Exception {
		LoadingActivity splash = launch();
		// The progress bar reads 100 once the nest's load has completed.
		assertEquals(100, ((ProgressBar) splash.findViewById(R.id.progress)).getProgress());
		Intent styles = shadowOf(splash).getNextStartedService();
		assertEquals(DownLoadStyleService.class.getName(), styles.getComponent().getClassName());
		assertEquals("100001", styles.getStringExtra("sylatro_num"));
		// The nest's splash colour showed while it loaded, and the home was opened once.
		assertEquals(0xff0d47a1, ((ColorDrawable) splash.background.getBackground()).getColor());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		// A second read returning null shows the home was started only once.
		assertNull(shadowOf(splash).getNextStartedActivity());

		List<String> boards = boardTitles("100001");
		// Ten visible boards in the data file, with the hidden one already filtered out by
		// boardTitles.
		assertEquals(10, boards.size());
		assertFalse(boards.contains("旧闻"));
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class, next).setup().get();
		// Display mode 0: four boards and "more" in the bar, the others in its pop-up.
		List<String> bar = new ArrayList<String>(boards.subList(0, 4));
		bar.add(home.getString(R.string.more_nav));
		assertEquals(bar, titles(home.getWindow().getDecorView()));
		// The icon with id -1 opens the pop-up that holds the remaining boards.
		for (IconView icon : icons(home.getWindow().getDecorView(), new ArrayList<IconView>())) if (icon.getId() == -1) icon.performClick();
		PopupWindow more = shadowOf(app).getLatestPopupWindow();
		assertTrue(more.isShowing());
		assertEquals(boards.subList(4, boards.size()), titles(more.getContentView()));
		assertEquals(StatisticalService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void everyDisplayModeBuildsTheBoardsAndGridsPageWithTheIndicator() throws Exception {
		// Loads the nest's stored data and boards directly, without running the splash. exists
		// must find the nest for loadBoards to have boards.
		assertTrue(M4App.exists(app, "100001"));
		M4App.loadBoards(app);
		List<String> boards = boardTitles("100001");
		// Each row holds a display mode and two grid sizes, whose product is the number of boards
		// per page.
		int[][] grids = { { 1, 2, 4 }, { 2, 3, 3 }, { 3, 4, 3 } };
		for (int[] grid : grids) {
			M4App.parseNavigationBoardData(new JSONObject().put("mobile_display_mode", grid[0]));
			IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
			LinearLayout navigation = home.findViewById(R.id.navigation);
			// Ceiling division over the 10 boards. With 1x... per-page 2*4=8 it gives (10+8-1)/8 =
			// 2 pages, with 3*3=9 it gives 18/9 = 2, and with 4*3=12 it gives 21/12 = 1, so only
			// the first two modes test snapping.
			int pages = (boards.size() + grid[1] * grid[2] - 1) / (grid[1] * grid[2]);
			assertEquals(pages, navigation.getChildCount());
			assertEquals(boards, titles(navigation));
			IndicatorView indicator = home.findViewById(R.id.indicator);
			assertEquals(pages, indicator.getChildCount());
			if (pages > 1) {
				// Let go past half of the first page: the grid snaps to the second, and so do the dots.
				HorizontalScrollView scroller = home.findViewById(R.id.nav_scroller);
				// Scrolls two thirds of a page width, past the halfway point, and the ACTION_UP
				// makes the grid snap.
				scroller.scrollTo(scroller.getWidth() * 2 / 3, 0);
				scroller.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
				assertTrue(on((ImageView) indicator.getChildAt(1)));
				assertFalse(on((ImageView) indicator.getChildAt(0)));
			}
		}
		// Mode 4, the 1x5 bar with "more", takes the 1x5 operation area's style.
		M4App.parseNavigationBoardData(new JSONObject().put("mobile_display_mode", 4)
				.put("mobile_operation_area_background_1x5", "color").put("mobile_operation_area_background_1x5_color", "#1a237e"));
		IndexActivity home = Robolectric.buildActivity(IndexActivity.class).setup().get();
		assertEquals(boards.subList(0, 4), titles(home.getWindow().getDecorView()).subList(0, 4));
		// The first board's parent is the bar. Its background must be the 1x5 area colour #1a237e,
		// fully opaque.
		assertEquals(0xff1a237e, ((ColorDrawable) ((View) home.findViewById(0).getParent()).getBackground()).getColor());
	}

	private boolean on(ImageView dot) {
		// Drawables loaded from one resource share their ConstantState, so identical states mean
		// the dot shows the on image.
		return dot.getDrawable().getConstantState() == app.getDrawable(R.drawable.indicator_on).getConstantState();
	}

	@Test
	public void styleServiceDownloadsTheMissingImagesWithItsProgressNotification() throws Exception {
		Intent styles = shadowOf(launch()).getNextStartedService();
		// The splash passes the style images to download in the photos extra, and the image of
		// board-20 must be among them.
		ArrayList<String> photos = new ArrayList<String>(styles.getStringArrayListExtra("photos"));
		assertTrue(photos.contains(ContentServer.store().image("board-20")));
		// Robolectric only records started services, so the service is created and started by hand
		// from the splash's intent.
		Robolectric.buildService(DownLoadStyleService.class, styles).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(100012306));
		// Each image that arrives moves the progress on; the last one takes the notification away.
		Host.until(() -> shadowOf(notifications).getNotification(100012306) == null);
		// Every listed URL must now have its file in the image cache's disk cache.
		for (String url : photos) assertTrue(url, ImageResizer.getImageCache().getDiskFile(url).exists());
		assertTrue(DownLoadStyleService.isSameWo("100001"));
	}

	@Test
	public void homeStartsTheCheckInServiceWhoseCheckInReachesTheServer() throws Exception {
		assertTrue(M4App.exists(app, "100001"));
		M4App.loadBoards(app);
		// Parses an empty navigation object, so the home builds with the parser's defaults.
		M4App.parseNavigationBoardData(new JSONObject());
		ActivityController<IndexActivity> home = Robolectric.buildActivity(IndexActivity.class).setup();
		// The home starts the check-in service, which is then run by hand from that intent.
		Intent checkin = shadowOf(home.get()).getNextStartedService();
		ServiceController<StatisticalService> service = Robolectric.buildService(StatisticalService.class, checkin).create().startCommand(0, 1);
		// Nothing reaches the server while the home is open.
		assertTrue(ContentServer.store().checkins.isEmpty());
		home.destroy();
		// Destroying the home stops the service, and only destroying the service sends the
		// check-in. The server records it as the single string [].
		assertEquals(StatisticalService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertEquals(Arrays.asList("[]"), ContentServer.store().checkins);
	}
}
