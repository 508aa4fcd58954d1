/*
 * Walks the photo pages of the served nests: a board of categories with counts, a board of bare
 * pictures, a category, one picture's preview, and the zoomable gallery. Each step opens a page
 * with Host.open, waits for its list cells, clicks one and reads the route of the Intent the
 * activity asks to start. Later steps open that Intent in turn. cells finds list cells through
 * their R.id.wrap child and the type of view held in it. click idles the main looper so the
 * started activity is recorded, and tap sends raw touch events so the gallery handles them as a
 * finger's.
 */
package com.sylatro.android.pages.photo;

import static com.sylatro.android.Host.boardRoute;
import static com.sylatro.android.Host.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.sylatro.android.Host;
import com.sylatro.android.Index;
import com.sylatro.android.Leftovers;
import com.sylatro.android.framework.data.Data;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.IconView;
import com.sylatro.android.views.ShareButton;
import com.sylatro.android.views.ZoomGalleryView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.R;

import uk.co.senab.photoview.PhotoViewAttacher;

@RunWith(RobolectricTestRunner.class)
public class PhotoBoardTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	@Before
	public void startServer() throws Exception {
		Host.startServer();
	}

	public static <T extends View> List<T> find(View root, Class<T> type, Predicate<T> which) {
		// Filters Host.find's matches with the predicate; a predicate of v -> true keeps every
		// match of the type.
		return Host.find(root, type).stream().filter(which).collect(Collectors.toList());
	}

	/** The list cells (VariableListView items) that hold a view of the type. */
	public static List<View> cells(Activity activity, Class<? extends View> content) {
		List<View> cells = new ArrayList<>();
		// A cell counts only if its wrap has a first child of the wanted type; the wrap's parent
		// is what gets returned, and that is what the tests click.
		for (View wrap : find(activity.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.wrap)) {
			if (((ViewGroup) wrap).getChildCount() > 0 && content.isInstance(((ViewGroup) wrap).getChildAt(0))) cells.add((View) wrap.getParent());
		}
		return cells;
	}

	public static Intent click(Activity activity, View view) {
		view.performClick();
		// Idling runs whatever the click posted before the next started activity is read;
		// Robolectric returns null there if no activity was started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void theBoardShowsItsCategoriesWithCountsAndOpensOne() {
		String route = boardRoute("100001", "22");
		Index board = open(route);
		// Board 22 of nest 100001 shows two category cells.
		Host.until(() -> cells(board, IconView.class).size() == 2);
		List<String> titles = new ArrayList<>();
		for (IconView icon : find(board.getWindow().getDecorView(), IconView.class, v -> true)) {
			titles.add(((TextView) icon.getChildAt(1)).getText().toString());
		}
		List<String> counts = new ArrayList<>();
		for (BadgeView badge : find(board.getWindow().getDecorView(), BadgeView.class, v -> true)) counts.add(badge.getText().toString());
		assertEquals(List.of("夜景", "老街"), titles);
		// The badge counts follow the titles' order: 3 pictures under 夜景 and 2 under 老街.
		assertEquals(List.of("3", "2"), counts);
		assertEquals("图集", board.header_center.getText().toString());

		Intent next = click(board, cells(board, IconView.class).get(1));
		// Takes what follows the first = of the board's route; a route ending in ?position=3 gives
		// 3, which the category route carries back as board_position.
		String position = route.substring(route.indexOf("=") + 1);
		assertEquals("sylatro://1.100001/22.photo/cates/44?position=1&board_position=" + position, next.getDataString());
	}

	@Test
	public void aBoardWithoutCategoriesShowsItsPicturesAndPreviewsOne() {
		// Board 62 of nest 100003 has no categories, so its cells hold AsyncImageView pictures
		// directly.
		String route = boardRoute("100003", "62");
		Index board = open(route);
		Host.until(() -> cells(board, AsyncImageView.class).size() == 1);
		assertEquals("https://api.service.example/img/thumb-171", ((AsyncImageView) ((ViewGroup) cells(board, AsyncImageView.class).get(0)
				.findViewById(R.id.wrap)).getChildAt(0)).getUrl());

		Intent next = click(board, cells(board, AsyncImageView.class).get(0));
		String position = route.substring(route.indexOf("=") + 1);
		assertEquals("sylatro://1.100003/62.photo/preview/171?position=0&board_position=" + position, next.getDataString());
		// The preview receives the picture's data as the serialized data extra.
		assertEquals("湖光", ((Data) next.getSerializableExtra("data")).getData().get("title"));
	}

	/** Category 43 opened by the route its board page builds. */
	static Index category43() {
		String route = boardRoute("100001", "22");
		// Builds the route the board page starts for its first category, 43, at position 0.
		Index category = open("sylatro://1.100001/22.photo/cates/43?position=0&board_position=" + route.substring(route.indexOf("=") + 1));
		Host.until(() -> cells(category, AsyncImageView.class).size() == 3);
		return category;
	}

	@Test
	public void aCategoryShowsItsPicturesAndPreviewsOne() {
		Index category = category43();
		assertEquals("夜景", category.header_center.getText().toString());
		Intent next = click(category, cells(category, AsyncImageView.class).get(1));
		// A category's preview route has no board_position, unlike a board's.
		assertEquals("sylatro://1.100001/22.photo/preview/122?position=1", next.getDataString());
		// All three of the category's items are passed along, not only the clicked one.
		assertEquals(3, ((ArrayList<?>) ((Data) next.getSerializableExtra("data")).getData().get("items")).size());
	}

	public static AsyncImageView picture(Activity activity, String key) {
		// Returns the first AsyncImageView whose URL contains the key; if none has that URL,
		// get(0) throws IndexOutOfBoundsException.
		return find(activity.getWindow().getDecorView(), AsyncImageView.class, v -> v.getUrl() != null && v.getUrl().contains(key)).get(0);
	}

	@Test
	public void thePreviewShowsThePictureWithItsDescriptionAndOpensTheGallery() {
		Index category = category43();
		Index preview = open(click(category, cells(category, AsyncImageView.class).get(1)));
		Preview page = (Preview) preview.section.getChildAt(0);
		// The preview opens on item 1, the picture that was clicked.
		assertEquals(1, page.getContentPager().getCurrentItem());
		assertEquals(1, find(page, TextView.class, v -> v.getText().toString().equals("夜里的长江索道。")).size());
		assertEquals("江上索道\n夜里的长江索道。", ((ShareButton) preview.findViewById(R.id.share)).getContent());

		Intent gallery = click(preview, picture(preview, "thumb-122"));
		// The query is stripped before comparing the path, and position is then read from it
		// separately.
		assertEquals("sylatro://1.100001/22.photo/nodes/122", gallery.getDataString().replaceAll("\\?.*", ""));
		assertEquals("1", gallery.getData().getQueryParameter("position"));
	}

	/** A finger's taps (one or two, 150 ms apart) at the middle of the view. */
	public static void tap(View view, int taps) {
		// Both events of a tap share the down time t, the up comes 50 ms later, and each further
		// tap starts 150 ms after the last. The looper then runs 1000 ms ahead so any handlers the
		// gesture delayed have fired.
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		for (int i = 0; i < taps; i++, t += 150) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void theGalleryTogglesItsBarsOnATapAndPagesThroughThePictures() {
		Index category = category43();
		Index preview = open(click(category, cells(category, AsyncImageView.class).get(1)));
		Index gallery = open(click(preview, picture(preview, "thumb-122")));
		ZoomGalleryView pager = find(gallery.section, ZoomGalleryView.class, v -> true).get(0);
		ShareButton share = (ShareButton) gallery.navigation.findViewById(R.id.share);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("江上索道\n夜里的长江索道。", share.getContent());
		// Waits for the full photo, not just the thumbnail, to have a drawable.
		Host.until(() -> picture(gallery, "photo-122").getDrawable() != null);
		// The bar's pictures given by its layout show.
		assertEquals(255, ((AsyncImageView) gallery.navigation.findViewById(R.id.comment)).getDrawable().getAlpha());

		// A single tap hides the header and footer, and a second single tap shows them again.
		tap(pager, 1);
		assertEquals(View.GONE, gallery.header.getVisibility());
		assertEquals(View.GONE, gallery.footer.getVisibility());
		tap(pager, 1);
		assertEquals(View.VISIBLE, gallery.header.getVisibility());
		assertEquals(View.VISIBLE, gallery.footer.getVisibility());
		// The picture's PhotoViewAttacher is held as the tag of the picture's parent view.
		PhotoViewAttacher zoom = (PhotoViewAttacher) ((View) picture(gallery, "photo-122").getParent()).getTag();
		tap(pager, 2);
		// A double tap zooms past 1.5 and leaves the bars visible.
		assertTrue(zoom.getScale() > 1.5f);
		assertEquals(View.VISIBLE, gallery.header.getVisibility());

		// Pages to item 2 with animation; idling lets the move settle, and the share text must
		// then follow the new picture.
		pager.setCurrentItem(2, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, pager.getCurrentItem());
		assertEquals("南山远眺\n从南山远眺城区。", share.getContent());
	}
}
