package com.sylatro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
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

	@Test
	public void anIdOpensThePlayerWhichPlaysTheVideosSegmentsInTurn() throws Exception {
		Host.startServer();
		// The view's loader runs when the test says so; its endless clock ticker never does.
		PausedExecutorService background = new PausedExecutorService();
		// The paused executor runs a task only on runNext, so the ticker that never ends can't
		// hold the test.
		ShadowPausedAsyncTask.overrideExecutor(background);
		List<MediaPlayer> created = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.add(player));
		// Each segment plays for 20 s in the fake players.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(20000, 0));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("id", 132);
		ActivityController<PlayerActivity> screen = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		SurfaceView display = screen.get().findViewById(R.id.display);
		// Robolectric makes no surface; the player waits for this callback before it plays.
		for (SurfaceHolder.Callback callback : shadowOf(display).getFakeSurfaceHolder().getCallbacks()) callback.surfaceCreated(display.getHolder());
		// Runs the loader once: it reads the playlists the total below comes from.
		background.runNext();
		shadowOf(Looper.getMainLooper()).idle();
		// The total is read from the playlists, not summed from the players: 5 segments at 20 s
		// would be 01:40.
		assertEquals("01:35", ((TextView) screen.get().findViewById(R.id.total)).getText().toString());

		List<DataSource> played = new ArrayList<>();
		for (int segment = 0; segment < 5; segment++) {
			for (MediaPlayer player : created) {
				if (shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED) played.add(shadowOf(player).getDataSource());
			}
			// Plays the current segment to its end, so the next player starts before the next
			// check.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		}
		List<DataSource> segments = new ArrayList<>();
		for (int k = 0; k < 5; k++) segments.add(DataSource.toDataSource("http://api.service.example/media/video/132/" + k + ".ts"));
		assertEquals(segments, played);
		// Destroying the screen stops its players and threads before the rule checks for leftover
		// work.
		screen.pause().stop().destroy();
	}
}
