/*
 * Tests the favourites board, CollectionActivity, and the ContentDetailActivity screens it opens,
 * against the ContentServer store with a user logged in by FavButtonTest.login. The board is
 * reached from the app's start through StartTest.tapBoard, its groups are filled from favourites
 * added with M4User.addFav, and openFirstScreen taps a group's first row and builds the detail
 * screen that row starts. start builds one MusicPlayerService and registers it for binding, so the
 * audio screens bind to that instance, which the tests inspect and stopPlayer stops. The checks
 * cover group counts and layout, unbinding on close, a cancelled video lookup, deleting from the
 * detail and the empty board.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sylatro.android.Host.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.models.M4User;
import com.sylatro.android.services.AudioTracks;
import com.sylatro.android.services.MusicPlayerService;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.FavButtonTest;
import com.sylatro.android.views.VariableListView;


import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.R;

import stubserver.ContentServer;

/** On the start command's screen (480x800 px). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class CollectionActivityTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/** From the program's start: the splash, the home, then its favs board (in the "more" pop-up). */
	static CollectionActivity open() {
		return openScreen().get();
	}

	static ActivityController<CollectionActivity> openScreen() {
		// tapBoard gives the intent the home starts for the favs board; setup runs the board
		// through create, start and resume.
		return Robolectric.buildActivity(CollectionActivity.class, StartTest.tapBoard("favs")).setup();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The group's first row as its list shows it: every text and picture in it whole, none cut by the row or the list. */
	static void assertWhole(CollectionActivity board, int area) {
		// Each area's first child is its list; rows come after the header views, so the first row
		// sits at index getHeaderViewsCount.
		VariableListView list = (VariableListView) ((ViewGroup) board.findViewById(area)).getChildAt(0);
		assertWhole(list.getChildAt(list.getHeaderViewsCount()));
	}

	static void assertWhole(View view) {
		// Recurses through groups; only leaf views that are shown and have a height are checked.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertWhole(((ViewGroup) view).getChildAt(i));
		} else if (view.isShown() && view.getHeight() > 0) {
			Rect shown = new Rect();
			// getGlobalVisibleRect returns false when no part of the view is on screen.
			assertTrue(view + " is hidden", view.getGlobalVisibleRect(shown));
			// A visible height below the full height means a parent clips it: a 40 px text showing
			// only 32 px fails as cut.
			assertEquals(view + " is cut", view.getHeight(), shown.height());
		}
	}

	/** Taps the first favourite of a group's list and shows the detail screen it starts. */
	static ContentDetailActivity openFirst(CollectionActivity board, int area) {
		return openFirstScreen(board, area).get();
	}

	static ActivityController<ContentDetailActivity> openFirstScreen(CollectionActivity board, int area) {
		VariableListView list = (VariableListView) ((ViewGroup) board.findViewById(area)).getChildAt(0);
		// Runs pending main-thread work first, so the adapter holds the loaded favourites.
		shadowOf(Looper.getMainLooper()).idle();
		// The row as the list makes it: the block is lower than a row, and out of touch mode the
		// list selects the row and may scroll it, so the laid-out children vary.
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		// A grid row holds its cells.
		if (!row.hasOnClickListeners()) row = ((ViewGroup) row).getChildAt(0);
		row.performClick();
		Intent intent = shadowOf(board).getNextStartedActivity();
		// The board marks the detail as opened from favourites, which is what turns its fav button
		// into a delete.
		assertEquals("collection", intent.getStringExtra("collect"));
		final ActivityController<ContentDetailActivity> detail = Robolectric.buildActivity(ContentDetailActivity.class, intent).setup();
		// The detail builds its content into section in onShow; waiting until section has
		// children.
		Host.until(() -> detail.get().section.getChildCount() > 0);
		shadowOf(Looper.getMainLooper()).idle();
		return detail;
	}

	private MusicPlayerService music;

	@Before
	public void start() throws Exception {
		Host.startServer();
		FavButtonTest.login();
		music = Robolectric.buildService(MusicPlayerService.class).create().get();
		// Binding to MusicPlayerService now returns this instance's binder, so every screen that
		// binds shares the service the tests read.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MusicPlayerService.class), music.onBind(null));
	}

	@After
	public void stopPlayer() {
		// Stops the shared service after each test, so nothing is still playing when the next one
		// starts.
		music.stop();
	}

	/** Favs an article, a photo, a video and an audio item, opens the board and waits for its lists. */
	static CollectionActivity openWithFourFavs() {
		// One id for each of the board's four groups, stored as the user's favourites before the
		// board loads.
		for (int id : new int[] { 101, 121, 131, 141 }) M4User.addFav(app(), String.valueOf(id), id);
		final CollectionActivity board = open();
		// The audio block showing is the signal that the board's lists have loaded.
		Host.until(() -> board.findViewById(R.id.collection_musics_block).getVisibility() == View.VISIBLE);
		return board;
	}

	@Test
	public void boardShowsEachGroupAndOpensItsDetails() throws Exception {
		CollectionActivity board = openWithFourFavs();
		// Each group's header gives its name and count, one favourite each.
		assertEquals("文章 (1)", text(board.section, R.id.collection_news_count));
		assertEquals("图片 (1)", text(board.section, R.id.collection_photos_count));
		assertEquals("视频 (1)", text(board.section, R.id.collection_videos_count));
		assertEquals("音频 (1)", text(board.section, R.id.collection_musics_count));
		// Lets layout settle before each first row is checked for clipping.
		shadowOf(Looper.getMainLooper()).idle();
		for (int area : new int[] { R.id.collection_news_area, R.id.collection_photos_area, R.id.collection_videos_area, R.id.collection_musics_area }) {
			assertWhole(board, area);
		}

		assertEquals("轻轨三号线延长段今日通车", text(openFirst(board, R.id.collection_news_area).section, R.id.detail_title));
		assertEquals("1/1", openFirst(board, R.id.collection_photos_area).header_center.getText().toString());
		assertEquals("城市宣传片", text(openFirst(board, R.id.collection_videos_area).section, R.id.title));
		// Plays the audio favourites (the list's play-all button), then opens the one playing.
		AudioTracks.give(ContentServer.store().host + "/media/audio/141.mp3");
		board.header_right.performClick();
		assertEquals("早间新闻", openFirst(board, R.id.collection_musics_area).header_center.getText().toString());
	}

	@Test
	public void closedAudioScreensUnbindAndLeaveTheService() throws Exception {
		M4User.addFav(app(), "141", 141);
		ActivityController<CollectionActivity> board = openScreen();
		Host.until(() -> board.get().findViewById(R.id.collection_musics_block).getVisibility() == View.VISIBLE);
		AudioTracks.give(ContentServer.store().host + "/media/audio/141.mp3");
		board.get().header_right.performClick();
		ActivityController<ContentDetailActivity> detail = openFirstScreen(board.get(), R.id.collection_musics_area);
		// The service's listener list, read by reflection: with the board and the audio detail
		// both bound, it holds two.
		List<?> listeners = ReflectionHelpers.getField(music, "mOnStateChangeListeners");
		assertEquals(2, listeners.size());
		// Destroying the detail runs its onDestroy, which unbinds the audio detail from the
		// service.
		detail.pause().stop().destroy();
		board.pause().stop().destroy();
		// Once both screens are gone, no listener and no binding may remain on the service.
		assertTrue(listeners.isEmpty());
		assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());
	}

	@Test
	public void cancellingTheVideosLoadingDialogStartsNoPlayback() {
		String abi = Build.CPU_ABI;
		// The reported ABI is replaced for this test only and restored in finally, so other tests
		// see the real value.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "armeabi-v7a");
		try {
			ContentDetailActivity detail = openFirst(openWithFourFavs(), R.id.collection_videos_area);
			// The lookup is still on its way when the dialog is cancelled.
			PausedExecutorService background = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor(background);
			detail.section.findViewById(R.id.play).performClick();
			// Cancels the dialog while the lookup is still queued on the paused executor.
			ShadowDialog.getLatestDialog().cancel();
			// Only now does the lookup finish; its result must not start playback after the
			// cancel.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(AudioServiceController.getInstance().playlist.isEmpty());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
		}
	}

	@Test
	public void deletingInTheDetailRemovesTheFavourite() {
		final CollectionActivity board = openWithFourFavs();
		final ContentDetailActivity detail = openFirst(board, R.id.collection_news_area);
		// On a detail opened from favourites, the fav button deletes rather than adds.
		final FavButton delete = (FavButton) detail.navigation.findViewById(R.id.fav);
		delete.performClick();
		// Confirms the deletion in the dialog that the tap opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// The delete broadcast finishes the detail through its deleteReceiver, and the board hides
		// the news group, now empty.
		Host.until(() -> detail.isFinishing() && board.findViewById(R.id.collection_news_block).getVisibility() == View.GONE);
		assertFalse(ContentServer.store().favs.get("501").contains(101));
		assertFalse(M4User.isFaved(app(), "101", 101));
		// The other three favourites of user 501 stay on the server.
		assertEquals(3, ContentServer.store().favs.get("501").size());
		// Three groups still hold items, so the empty notice stays hidden.
		assertEquals(View.GONE, board.findViewById(R.id.collection_none).getVisibility());
	}

	@Test
	public void withoutFavouritesTheBoardSaysSo() {
		final CollectionActivity board = open();
		Host.until(() -> board.findViewById(R.id.collection_none).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, board.findViewById(R.id.collection_news_block).getVisibility());
		// With no favourites, the header's right button, the play-all, is hidden as well.
		assertEquals(View.GONE, board.header_right.getVisibility());
	}
}
