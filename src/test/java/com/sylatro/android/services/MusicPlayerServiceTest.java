/*
 * Robolectric tests of MusicPlayerService, driven by the shadow MediaPlayer. setUp takes the audio
 * URLs of board 24's nodes from the content server's store and registers each with
 * AudioTracks.give, so the shadow knows each duration. It then hands the list to a fresh service
 * and logs every listener callback except progress as a string in events. Playback time passes
 * only when play advances the main looper's clock, so the tests step through tracks by their known
 * durations.
 */
package com.sylatro.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;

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

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerServiceTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	private MusicPlayerService service;
	private final ArrayList<String> tracks = new ArrayList<>();
	private final List<Integer> durations = new ArrayList<>();
	private final List<String> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.startServer();
		// Node order fixes the playlist order, and durations keeps the same indices as tracks.
		for (JSONObject node : ContentServer.store().nodesOf(24)) {
			String url = ContentServer.store().nodeJson(node).getJSONObject("content_url").getString("mobile");
			tracks.add(url);
			durations.add(AudioTracks.give(url));
		}
		service = Robolectric.buildService(MusicPlayerService.class).create().get();
		service.setPlayList(tracks);
		service.addOnStateChangeListener(new MusicPlayerService.OnStateChangeListener() {
			public void onProgressUpdate(int position) {}
			public void onStop(int index) { events.add("stop " + index); }
			public void onBuffering(int index) { events.add("buffering " + index); }
			public void onPlaying(int index, int duration) { events.add("playing " + index + " " + duration); }
			public void onPause(int index) { events.add("pause " + index); }
			public void onError(int index) { events.add("error " + index); }
		});
	}

	@After
	public void stopPlayer() {
		service.stop();
	}

	private static void play(long ms) {
		// Advances the main looper's clock by ms and runs the tasks that fall due; play(0) only
		// runs what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void theEndOfATrackPlaysTheNextAndTheLastGoesBackToTheFirst() {
		service.play(1);
		play(0);
		assertEquals(MusicPlayerService.STATE_PLAYING, service.getCurrentState());
		// Advancing by exactly track 1's duration ends that track; with auto-next on, the service
		// moves to index 2 and plays it.
		play(durations.get(1));
		assertEquals(2, service.mCurrentIndex);
		assertEquals(MusicPlayerService.STATE_PLAYING, service.getCurrentState());
		play(durations.get(2));
		assertEquals(0, service.mCurrentIndex);
		// Each track change logs stop for the old index, then buffering and playing for the new
		// one; playing carries the duration registered in setUp.
		assertEquals(List.of("buffering 1", "playing 1 " + durations.get(1), "stop 1", "buffering 2", "playing 2 " + durations.get(2),
				"stop 2", "buffering 0", "playing 0 " + durations.get(0)), events);
		assertTrue(service.getPlayer().isPlaying());
	}

	@Test
	public void withoutAutoNextTheEndOfATrackStops() {
		service.setIsAutoNext(false);
		service.play(0);
		play(durations.get(0));
		assertEquals(MusicPlayerService.STATE_STOP, service.getCurrentState());
		assertEquals(0, service.mCurrentIndex);
	}

	@Test
	public void aCallPausesThePlayerAndHangingUpResumesIt() {
		service.play(2);
		play(5000);
		TelephonyManager phone = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
		// Setting the shadow call state reaches the service's phone listener at once, so the pause
		// is checked without idling.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(MusicPlayerService.STATE_PAUSE, service.getCurrentState());
		assertFalse(service.getPlayer().isPlaying());
		play(60000);
		// The position stays at 5000 ms through a minute of looper time, which shows that the
		// paused player did not advance.
		assertEquals(5000, service.getPlayer().getCurrentPosition());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(MusicPlayerService.STATE_PLAYING, service.getCurrentState());
		assertTrue(service.getPlayer().isPlaying());
		assertEquals(2, service.mCurrentIndex);
	}
}
