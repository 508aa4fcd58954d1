/*
 * Opens one board of nest 100004 for each display kind and waits until that display shows its
 * content: an article slider, a slider of category pages, a ceiling strip with arrows, and a
 * coverflow of covers. The nest is loaded before each test through ArticleBoardTest's helpers.
 * display() opens a board route and takes the Index page's second child as the display. loaded()
 * then walks the view tree for the category lists the display nests. Every wait goes through
 * Host.until with a condition read from the views.
 */
package com.sylatro.android.pages.article;

import static com.sylatro.android.pages.article.ArticleBoardTest.follow;
import static com.sylatro.android.pages.article.ArticleBoardTest.loadNest;
import static com.sylatro.android.pages.article.ArticleBoardTest.page;
import static com.sylatro.android.pages.article.ArticleBoardTest.position;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.article.displays.ArticleSlider;
import com.sylatro.android.pages.article.displays.CategoryCeiling;
import com.sylatro.android.pages.article.displays.CategoryCoverflow;
import com.sylatro.android.pages.article.displays.CategorySlider;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.R;

/** One board of the display-showcase nest 100004 for each display its theme picks. */
@RunWith(RobolectricTestRunner.class)
public class ArticleDisplaysTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	@Before
	public void start() throws Exception {
		Host.startServer();
		loadNest("100004");
	}

	static View display(String boardId) {
		// Casts the opened page to Index and takes child 1 as the display, so a page laid out
		// otherwise fails here with a ClassCastException.
		return ((Index) page(Host.open(Host.boardRoute("100004", boardId)))).getChildAt(1);
	}

	/** The article lists of the category pages nested under root, once loaded. */
	static ArrayList<VariableListView> lists(View root) {
		ArrayList<VariableListView> found = new ArrayList<VariableListView>();
		// A Cates page ends the descent and its child 1 is taken as its list, so nothing inside a
		// Cates is searched further; leaf views that are not groups add nothing.
		if (root instanceof Cates) found.add((VariableListView) ((Cates) root).getChildAt(1));
		else if (root instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) root).getChildCount(); c++) found.addAll(lists(((ViewGroup) root).getChildAt(c)));
		return found;
	}

	static boolean loaded(View root, int pages) {
		ArrayList<VariableListView> lists = lists(root);
		// A wrong number of category pages, or any list not holding exactly one row, counts as not
		// loaded; with pages 2, both nested lists must show one item each.
		if (lists.size() != pages) return false;
		for (VariableListView list : lists) if (list.getCount() != 1) return false;
		return true;
	}

	@Test
	public void simpleSliderShowsArticlesAndOpensTheReader() {
		final ArticleSlider slider = (ArticleSlider) display("71");
		final ViewPager pager = (ViewPager) slider.getChildAt(0);
		// Waits until the adapter reports two articles and the pager has built both page views, so
		// that child 0 exists to click.
		Host.until(() -> pager.getAdapter().getCount() == 2 && pager.getChildCount() == 2);
		pager.getChildAt(0).performClick();
		// Clicking the first slide must start a screen whose page is a Nodes.
		assertEquals(Nodes.class, page(follow()).getClass());
	}

	@Test
	public void categorySliderNestsEachCategoryPage() {
		final CategorySlider slider = (CategorySlider) display("72");
		Host.until(() -> loaded(slider, 2));
	}

	/** Each load (cached rows, then the server's) sets the data again while the first tab is selected. */
	@Test
	@SuppressWarnings("unchecked")
	public void ceilingShowsTheSelectedCategoryOfTheLatestLoadAndItsArrowsStep() {
		final CategoryCeiling ceiling = (CategoryCeiling) display("73");
		final ViewGroup strip = (ViewGroup) ceiling.getChildAt(0);
		final ViewGroup listWrap = (ViewGroup) ceiling.getChildAt(1);
		// The first wait is for the first load to fill the single list; that child is kept so the
		// next load can be told apart from it.
		Host.until(() -> loaded(listWrap, 1));
		final View cached = listWrap.getChildAt(0);
		// Sets the board's items from M4App.boards again, as a second load would, and then waits
		// for the list child to be replaced and loaded again.
		ceiling.setData((ArrayList<HashMap<String, Object>>) M4App.boards.get(position("73")).get("items"));
		Host.until(() -> listWrap.getChildAt(0) != cached && loaded(listWrap, 1));
		final View first = listWrap.getChildAt(0);
		View left = strip.findViewById(R.id.ceiling_left);
		// With the first category selected the left arrow is hidden; after one step to the right
		// it must be visible.
		assertEquals(View.GONE, left.getVisibility());
		strip.findViewById(R.id.ceiling_right).performClick();
		Host.until(() -> listWrap.getChildAt(0) != first && loaded(listWrap, 1));
		assertEquals(View.VISIBLE, left.getVisibility());
	}

	@Test
	public void coverflowOpensTheCategoryPageOfTheCentredCover() {
		final CategoryCoverflow coverflow = (CategoryCoverflow) display("74");
		final Gallery covers = (Gallery) coverflow.getChildAt(0);
		// Waits for two covers and a selected one before clicking that view at position 0.
		Host.until(() -> covers.getCount() == 2 && covers.getSelectedView() != null);
		covers.performItemClick(covers.getSelectedView(), 0, 0);
		// The click must nest one category page whose list holds one row.
		Host.until(() -> loaded(coverflow, 1));
	}
}
