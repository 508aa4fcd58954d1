/*
 * Taps play on video previews and checks what reaches the player's playlist. A video with a stream
 * of its own is added after a dialog closes, and one without is looked up first. A lookup with no
 * URLs must end in a failure toast, a closed dialog and an empty playlist. play opens the preview
 * of a list row, waits for the large play button, clicks it and returns the dialog shown last.
 */
package com.sylatro.android.pages.video;

import static com.sylatro.android.Host.boardRoute;
import static com.sylatro.android.Host.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sylatro.android.Host;
import com.sylatro.android.Index;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.R;

/** pages.video.Preview's play: the node's stream, else the lookup's URLs, else the failure. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest extends VideoScreens {
	/** Opens the preview of the list's row and taps play. */
	static Dialog play(Index list, int row, int rows) {
		// The rows argument is the number of rows to wait for before picking the one at index row.
		Index preview = open(tap(list, rows(list, rows).get(row)));
		Host.until(() -> preview.findViewById(R.id.preview_play_large) != null);
		preview.findViewById(R.id.preview_play_large).performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void playTakesTheStreamOrLooksTheVideoUpAndTheDialogCloses() {
		Index board = open(boardRoute("100001", "23"));
		Dialog dialog = play(board, 0, 3);
		assertTrue(dialog.isShowing());
		// The dialog shows while the video is fetched and must close before the first URL is
		// checked.
		Host.until(() -> !dialog.isShowing());
		assertEquals(List.of("https://api.service.example/media/video/131.mp4"), playlist());

		Dialog lookup = play(board, 1, 3);
		Host.until(() -> !lookup.isShowing());
		// The playlist is not cleared between plays, so the second URL follows the first.
		assertEquals(List.of("https://api.service.example/media/video/131.mp4", "https://api.service.example/media/video/132.m3u8"), playlist());
	}

	@Test
	public void aLookupWithoutUrlsShowsTheFailure() {
		Index board = open(boardRoute("100005", "91"));
		// The second category of board 91 holds one video whose lookup returns no URLs.
		Index category = open(tap(board, rows(board, 2).get(1)));
		Dialog dialog = play(category, 0, 1);
		Host.until(() -> "加载视频失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dialog.isShowing());
		assertTrue(playlist().isEmpty());
	}
}
