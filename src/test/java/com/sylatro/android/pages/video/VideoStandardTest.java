/*
 * Robolectric tests of a video board's play button. Each test clicks a row's icon taken from the
 * inherited rows helper. It then reads the outcome from the player's playlist, the latest dialog
 * and the text of the latest toast.
 */
package com.sylatro.android.pages.video;

import static com.sylatro.android.Host.boardRoute;
import static com.sylatro.android.Host.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Build;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Index;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.vlc.R;

/** displays.VideoStandard's play button: the lookup's URLs go to the player, or the failure shows. */
@RunWith(RobolectricTestRunner.class)
public class VideoStandardTest extends VideoScreens {
	/**
	 * Reads the text of the R.id.styletext view inside the latest toast, because these toasts use
	 * their own view. It gives "" when no toast has been shown or when the toast's view has no
	 * such TextView.
	 */
	static String tip() {
		TextView text = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView().findViewById(R.id.styletext);
		return text == null ? "" : text.getText().toString();
	}

	@Test
	public void playHandsTheLookedUpUrlsToThePlayerAndTheDialogCloses() {
		Index board = open(boardRoute("100001", "23"));
		rows(board, 3).get(0).icon.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog shows while the lookup runs, so waiting for it to close waits for the
		// lookup's answer.
		Host.until(() -> !dialog.isShowing());
		assertEquals(List.of("https://api.service.example/media/video/131.m3u8"), playlist());
	}

	@Test
	public void aLookupWithoutUrlsOrADeviceWithoutArmShowsWhyNothingPlays() {
		Index board91 = open(boardRoute("100005", "91"));
		Index category = open(tap(board91, rows(board91, 2).get(1)));
		rows(category, 1).get(0).icon.performClick();
		Host.until(() -> "加载视频失败".equals(tip()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Index board = open(boardRoute("100001", "23"));
		// With Build.CPU_ABI forced to x86_64, the second row's click gives a different toast from
		// the first case, the dialog still closes, and nothing reaches the playlist.
		ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
		rows(board, 3).get(1).icon.performClick();
		Host.until(() -> "无法播放视频".equals(tip()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(playlist().isEmpty());
	}
}
