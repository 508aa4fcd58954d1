/*
 * Checks the video category page. From board 91 of nest 100005, the first category row opens a
 * page with two videos under the category title. Tapping the second video starts its preview at
 * position 1, with both items in the data extra. The server, player and helpers come from
 * VideoScreens.
 */
package com.sylatro.android.pages.video;

import static com.sylatro.android.Host.boardRoute;
import static com.sylatro.android.Host.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.sylatro.android.Index;
import com.sylatro.android.framework.data.Data;
import com.sylatro.android.views.StandardItemView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** pages.video.Cates, opened from a category of the board. */
@RunWith(RobolectricTestRunner.class)
public class CatesTest extends VideoScreens {
	@Test
	public void aCategoryListsItsVideosAndPreviewsOne() {
		Index board = open(boardRoute("100005", "91"));
		Index category = open(tap(board, rows(board, 2).get(0)));
		List<StandardItemView> rows = rows(category, 2);
		assertEquals(List.of("山城桥梁", "码头往事"), titles(rows));
		assertEquals("纪录片", category.header_center.getText().toString());

		Intent preview = tap(category, rows.get(1));
		// A category's preview route carries no board_position, unlike a board's.
		assertEquals("sylatro://1.100005/91.video/preview/192?position=1", preview.getDataString());
		assertEquals(2, ((List<?>) ((Data) preview.getSerializableExtra("data")).getData().get("items")).size());
	}
}
