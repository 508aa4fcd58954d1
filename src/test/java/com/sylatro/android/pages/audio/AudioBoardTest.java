/*
 * Robolectric tests for the audio board, its categories, and its preview and player pages, running
 * against the stub server and a real MusicPlayerService. setUp takes the mobile URL of each node
 * of board 24 in store order and passes it to AudioTracks.give, keeping the returned duration for
 * the assertions. The service is bound into the app so that every page's bindService reaches this
 * one instance, and it is stopped after each test. play moves the paused main looper's clock
 * forward to stand in for playing time. playingPreview opens the board, opens the preview of the
 * second track and presses play, and the later tests build on it.
 */
package com.sylatro.android.pages.audio;

import static com.sylatro.android.Host.boardRoute;
import static com.sylatro.android.pages.photo.PhotoBoardTest.cells;
import static com.sylatro.android.pages.photo.PhotoBoardTest.click;
import static com.sylatro.android.pages.photo.PhotoBoardTest.find;
import static com.sylatro.android.Host.open;
import static com.sylatro.android.pages.photo.PhotoBoardTest.picture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Index;
import com.sylatro.android.Leftovers;
import com.sylatro.android.framework.data.Data;
import com.sylatro.android.services.AudioTracks;
import com.sylatro.android.services.MusicPlayerService;
import com.sylatro.android.views.StandardItemView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AudioBoardTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/**
	 * tracks and durations share indexes in board order; each duration is in milliseconds, as the
	 * divisions by 1000 below show.
	 */
	private final ArrayList<String> tracks = new ArrayList<>();
	private final List<Integer> durations = new ArrayList<>();
	private MusicPlayerService service;
	private String route;

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		for (JSONObject node : ContentServer.store().nodesOf(24)) {
			tracks.add(ContentServer.store().nodeJson(node).getJSONObject("content_url").getString("mobile"));
			durations.add(AudioTracks.give(tracks.get(tracks.size() - 1)));
		}
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric builds and creates the service. Registering its binder for its component
		// makes the app's bindService calls return this binder, so the pages and the test share
		// one player.
		service = Robolectric.buildService(MusicPlayerService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicPlayerService.class), service.onBind(null));
		// The route of board 24 on nest 100001, which lists the three tracks.
		route = boardRoute("100001", "24");
	}

	@After
	public void stopPlayer() {
		// Stops the service's playback after each test.
		service.stop();
	}

	private static void play(long ms) {
		// idleFor moves the main looper's clock forward by ms and runs every task that comes due;
		// play(0) runs only the tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static List<String> texts(List<StandardItemView> rows, boolean titles) {
		List<String> texts = new ArrayList<>();
		// The titles flag picks each row's title text or its desc text.
		for (StandardItemView row : rows) texts.add((titles ? row.title : row.desc).getText().toString());
		return texts;
	}

	private Index board() {
		Index board = open(route);
		Host.until(() -> cells(board, StandardItemView.class).size() == 3);
		return board;
	}

	@Test
	public void theBoardListsItsTracksAndPreviewsOne() {
		Index board = board();
		List<StandardItemView> rows = find(board.section, StandardItemView.class, v -> true);
		assertEquals(List.of("早间新闻", "江城夜话", "民谣时间"), texts(rows, true));
		assertEquals(List.of("山城电台", "主播小林", "山城乐队"), texts(rows, false));
		assertTrue(rows.get(0).icon.getUrl().startsWith("https://api.service.example/img/artwork-141/"));
		Intent next = click(board, cells(board, StandardItemView.class).get(1));
		// board_position is the route's text after its last '='. The greedy ".*=" removes
		// everything up to there, so a route ending in "=5" gives "5".
		assertEquals("sylatro://1.100001/24.audio/preview/142?position=1&board_position=" + route.replaceAll(".*=", ""), next.getDataString());
	}

	@Test
	public void aBoardWithCategoriesListsThemAndACategoryItsTracks() {
		// Board 200 of nest 100006 is a board of categories rather than tracks.
		String route = boardRoute("100006", "200");
		Index board = open(route);
		Host.until(() -> cells(board, StandardItemView.class).size() == 2);
		assertEquals(List.of("晨间", "夜间"), texts(find(board.section, StandardItemView.class, v -> true), true));
		Intent cates = click(board, cells(board, StandardItemView.class).get(0));
		assertEquals("sylatro://1.100006/200.audio/cates/201?position=0&board_position=" + route.replaceAll(".*=", ""), cates.getDataString());

		Index category = open(cates);
		Host.until(() -> cells(category, StandardItemView.class).size() == 2);
		assertEquals(List.of("晨读", "路况早知道"), texts(find(category.section, StandardItemView.class, v -> true), true));
		assertEquals(1, find(category.section, TextView.class, v -> v.getText().toString().equals("早上的节目。")).size());
		Intent next = click(category, cells(category, StandardItemView.class).get(1));
		// A category's link, unlike the board's, has no board_position.
		assertEquals("sylatro://1.100006/200.audio/preview/204?position=1", next.getDataString());
		// The intent carries the category's Data as its "data" extra, with the category's title in
		// it.
		assertEquals("晨间", ((Data) next.getSerializableExtra("data")).getData().get("title"));
	}

	private ViewGroup page(Index preview, int position) {
		// The pager's pages are found by an id equal to their position.
		return (ViewGroup) ((Preview) preview.section.getChildAt(0)).getContentPager().findViewById(position);
	}

	private ActivityController<Index> playingPreview() {
		Index board = board();
		ActivityController<Index> preview = Robolectric.buildActivity(Index.class, click(board, cells(board, StandardItemView.class).get(1))).setup();
		// The preview sets the service's playlist once it is bound; the play button is pressed
		// only after that.
		Host.until(() -> service.getPlayList() != null);
		page(preview.get(), 1).findViewById(R.id.preview_play_large).performClick();
		// Runs the tasks that pressing play posted, so the service is already playing when the
		// helper returns.
		play(0);
		return preview;
	}

	@Test
	public void thePreviewPlaysTheTrackShownWithItsProgress() {
		Index preview = playingPreview().get();
		assertEquals(tracks, service.getPlayList());
		assertEquals(MusicPlayerService.STATE_PLAYING, service.getCurrentState());
		// The player's data source is the URL of track 1, the one the preview shows.
		assertEquals(DataSource.toDataSource(tracks.get(1)), shadowOf(service.getPlayer()).getDataSource());
		ProgressBar progress = (ProgressBar) page(preview, 1).findViewById(R.id.progress);
		// The progress bar's maximum is the track's duration in milliseconds.
		assertEquals((int) durations.get(1), progress.getMax());
		play(3000);
		// After 3000 ms of looper time the bar has moved at least that far, but never past the
		// player's own position.
		Host.until(() -> progress.getProgress() >= 3000);
		assertTrue(progress.getProgress() <= service.getPlayer().getCurrentPosition());

		page(preview, 1).findViewById(R.id.control).performClick();
		assertEquals(MusicPlayerService.STATE_PAUSE, service.getCurrentState());
	}

	/** The header's texts: the track's title and artist. */
	private static List<String> header(Index player) {
		List<String> texts = new ArrayList<>();
		// Only non-empty header texts are kept, which gives title and artist in view order.
		for (TextView text : find(player.header, TextView.class, v -> v.getText().length() > 0)) texts.add(text.getText().toString());
		return texts;
	}

	@Test
	public void closedPreviewAndPlayerPagesLeaveTheService() {
		ActivityController<Index> preview = playingPreview();
		// The preview's full button starts the player page, which is built as a second activity
		// over the same service.
		ActivityController<Index> player = Robolectric.buildActivity(Index.class, click(preview.get(), page(preview.get(), 1).findViewById(R.id.full))).setup();
		play(0);
		// Reads the service's private listener list; each open page has added one listener, so
		// there are two.
		List<?> listeners = ReflectionHelpers.getField(service, "mOnStateChangeListeners");
		assertEquals(2, listeners.size());
		// Destroying both pages must leave the list empty, so each page takes its listener off
		// when it closes.
		player.pause().stop().destroy();
		preview.pause().stop().destroy();
		assertTrue(listeners.isEmpty());
	}

	@Test
	public void thePlayerPagesThroughThePlaylistSeeksAndGoesOnAtTheEnd() {
		Index preview = playingPreview().get();
		Index player = open(click(preview, page(preview, 1).findViewById(R.id.full)));
		play(0);
		assertEquals(List.of("江城夜话", "主播小林"), header(player));
		picture(player, "artwork-142");
		// Opened on the track already playing: its total time shows at once.
		int total = durations.get(1) / 1000;
		assertEquals(String.format("%02d:%02d", total / 60, total % 60), ((TextView) player.findViewById(R.id.total_time)).getText().toString());
		ImageView control = (ImageView) player.findViewById(R.id.control);
		// While the track plays, the control shows the pause icon.
		assertEquals(R.drawable.audio_pause_icon, shadowOf(control.getDrawable()).getCreatedFromResId());

		player.findViewById(R.id.next).performClick();
		play(1000);
		// next moves the service from track 1 to track 2, and the header follows.
		assertEquals(2, service.mCurrentIndex);
		assertEquals(List.of("民谣时间", "山城乐队"), header(player));
		control.performClick();
		assertEquals(MusicPlayerService.STATE_PAUSE, service.getCurrentState());
		control.performClick();
		play(0);
		assertEquals(MusicPlayerService.STATE_PLAYING, service.getCurrentState());
		// Pausing and playing again keeps the same track.
		assertEquals(2, service.mCurrentIndex);

		SeekBar seek = (SeekBar) player.findViewById(R.id.progress);
		seek.setProgress(durations.get(2) - 60000);
		// Calls the seek bar's listener directly, just as lifting a finger would, so the service
		// seeks to one minute before the end.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		play(0);
		assertTrue(service.getPlayer().getCurrentPosition() >= durations.get(2) - 60000);
		play(60000);
		// A further 60 s plays past the end of the last track, and playback wraps to track 0,
		// still playing, with the pager and header back on it.
		assertEquals(0, service.mCurrentIndex);
		assertEquals(MusicPlayerService.STATE_PLAYING, service.getCurrentState());
		assertEquals(0, find(player.section, android.support.v4.view.ViewPager.class, v -> true).get(0).getCurrentItem());
		assertEquals(List.of("早间新闻", "山城电台"), header(player));
	}
}
