package com.sylatro.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.framework.page.PageFactory;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.FavButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

/**
 * The router host: builds the page that its intent's sylatro:// URI names and shows it in the
 * section. A URI that no page answers closes the screen.
 */
public class Index extends Base {
	protected Page page = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = PageFactory.create(this, getIntent().getData());
		// No page answers this URI: the screen closes before setSectionView could get a null page.
		if (page == null) {
			finish();
			return;
		}
		setSectionView((View) page);
	}

	/**
	 * The info feed's long-press menu (pages.weiwoinfo.Index): each item's action view is the row,
	 * tagged with its board entry. Fav and comment act on the entry's one update; more opens the
	 * board.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu items of any other group go on to Base's handling.
		if (item.getGroupId() != R.id.info_flow_menu_group_board) return super.onContextItemSelected(item);
		HashMap<String, Object> board = (HashMap<String, Object>) item.getActionView().getTag();
		// Only the board's first update is acted on, so a board here must carry at least one.
		HashMap<String, Object> update = ((ArrayList<HashMap<String, Object>>) board.get("updates")).get(0);
		switch (item.getItemId()) {
		case R.id.info_flow_menu_item_fav:
			// id_v1 has to be stored as an Integer for this cast.
			new FavButton(this, (String) update.get("uri"), (Integer) update.get("id_v1")).fav();
			break;
		case R.id.info_flow_menu_item_comment:
			Dispatcher.direct(this, "sylatro://1." + M4App.sylatro_num + "/" + update.get("id_v1") + ".comment");
			break;
		default:
			// The board pages read the board's position in M4App.boards, as IndexActivity.enter gives it.
			for (int i = 0; i < M4App.boards.size(); i++)
				if (board.get("uri").equals(M4App.boards.get(i).get("uri")))
					Dispatcher.direct(this, board.get("uri") + "?position=" + i);
		}
		// Every item of the board group counts as handled, including one no case matches.
		return true;
	}
}
