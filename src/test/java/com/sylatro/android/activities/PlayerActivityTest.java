/*
 * Tests PlayerActivity playing video 132 segment by segment with Robolectric's ShadowMediaPlayer.
 * open starts the server, pauses the AsyncTask executor so the loader runs only when the test
 * calls runNext, records every MediaPlayer created and gives each source a 20 s length, then
 * builds the screen, supplies its surface and runs the loader. The first test samples which player
 * is started at each 20 s step of the clock and expects the five segment URLs in order; the second
 * seeks into the last segment and takes the screen through its lifecycle twice.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.videolan.vlc.R;

/** The segmented player: an intent with an id plays the segments of that video's playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	private PausedExecutorService background;
	/**
	 * Every MediaPlayer the screen creates, in order; the shadow's create listener fills it.
	 */
	private final List<MediaPlayer> created = new ArrayList<>();

	/** The player's picture gets its surface, as the window gives it one. */
	private static void surfaceCreated(ActivityController<PlayerActivity> screen) {
		SurfaceView display = screen.get().findViewById(R.id.display);
		// Calls each callback registered on the fake holder with the view's holder, as the window
		// does once a surface exists.
		for (SurfaceHolder.Callback callback : shadowOf(display).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(display.getHolder());
	}

	/** Opens the player for video 132 (95 s: four 20 s segments and one of 15 s) and loads it. */
	private ActivityController<PlayerActivity> open() throws Exception {
		Host.startServer();
		// The view's loader runs when the test says so; its endless clock ticker never does.
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
		// Every source reports 20000 ms, so each player ends 20 s after it starts; the 95 s total
		// shown is not the sum of these.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("id", 132);
		ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		surfaceCreated(screen);
		// Runs the single queued task, the view's loader, and the main looper then handles its
		// result.
		background.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	@Test
	public void anIdOpensThePlayerWhichPlaysTheVideosSegmentsInTurn() throws Exception {
		ActivityController<PlayerActivity> screen = open();
		assertEquals(1, screen.get().display.getChildCount());
		// 01:35 is the 95 s total in minutes and seconds.
		assertEquals("01:35", ((TextView) screen.get().findViewById(R.id.total)).getText().toString());

		List<DataSource> played = new ArrayList<>();
		// One sample per segment: after each, the clock moves 20 s, the length every source
		// reports, so by the next sample the following segment's player has started.
		for (int segment = 0; segment < 5; segment++) {
			for (MediaPlayer player : created) {
				if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) played.add(shadowOf(player).getDataSource());
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		}
		List<DataSource> segments = new ArrayList<>();
		for (int k = 0; k < 5; k++) segments.add(DataSource.toDataSource("http://api.service.example/media/video/132/" + k + ".ts"));
		assertEquals(segments, played);
		screen.pause().stop().destroy();
	}

	@Test
	public void aDragIntoTheLastSegmentPlaysFromThatPointAndTheScreenCanBeLeftTwice() throws Exception {
		ActivityController<PlayerActivity> screen = open();
		SeekBar progress = screen.get().findViewById(R.id.play_progress);
		// 90000 ms is 90 s, inside the last segment, which spans 80 s to 95 s after four 20 s
		// segments.
		progress.setProgress(90000);
		shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
		shadowOf(Looper.getMainLooper()).idle();
		// The position counts across the whole video: 90000 here is 10 s into the last segment.
		assertEquals(90000, screen.get().display.getCurrentPosition());

		// Left (the player is released), shown again with a new surface, and left once more.
		screen.pause().stop();
		// The surface is supplied again before the screen returns, as a window would give it a new
		// one.
		surfaceCreated(screen);
		screen.restart().start().resume().pause().stop().destroy();
	}
}
