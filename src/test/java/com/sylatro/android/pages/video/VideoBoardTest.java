/*
 * Checks the video board page with both of its displays. Board 23 of nest 100001 lists three
 * videos with titles, descriptions and thumbnails, and opens the preview of one. Board 91 of nest
 * 100005 lists two categories and opens one of them. Each case reads the started Intent's route,
 * and the preview case also reads the items passed along.
 */
package com.sylatro.android.pages.video;

import static com.sylatro.android.Host.boardRoute;
import static com.sylatro.android.Host.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sylatro.android.Host;
import com.sylatro.android.Index;
import com.sylatro.android.framework.data.Data;
import com.sylatro.android.views.StandardItemView;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** pages.video.Index with displays.VideoStandard (a board of videos) and CategoryStandard (of categories). */
@RunWith(RobolectricTestRunner.class)
public class VideoBoardTest extends VideoScreens {
	@Test
	public void theBoardListsItsVideosAndPreviewsOne() {
		String route = boardRoute("100001", "23");
		Index board = open(route);
		List<StandardItemView> rows = rows(board, 3);
		assertEquals(List.of("城市宣传片", "江边晨练", "老街访谈"), titles(rows));
		assertEquals("清晨的江边。", rows.get(1).desc.getText().toString());
		assertEquals("视频", board.header_center.getText().toString());
		// The thumbnails arrive on the rows (whose icons carry the app's own tag).
		Host.until(() -> rows.stream().allMatch(row -> row.icon.getDrawable() != null));

		Intent preview = tap(board, rows.get(1));
		// The greedy replaceAll keeps what follows the route's last =, the board's position.
		assertEquals("sylatro://1.100001/23.video/preview/132?position=1&board_position=" + route.replaceAll(".*=", ""), preview.getDataString());
		HashMap<String, Object> data = ((Data) preview.getSerializableExtra("data")).getData();
		// All three videos are passed to the preview, not only the tapped one.
		assertEquals(3, ((List<?>) data.get("items")).size());
	}

	@Test
	public void aBoardWithCategoriesListsThemAndOpensOne() {
		Index board = open(boardRoute("100005", "91"));
		List<StandardItemView> rows = rows(board, 2);
		assertEquals(List.of("纪录片", "待上线"), titles(rows));

		Intent cates = tap(board, rows.get(1));
		// Here board_position is written as 0, while the first case reads it from the route.
		assertEquals("sylatro://1.100005/91.video/cates/93?position=1&board_position=0", cates.getDataString());
	}
}
