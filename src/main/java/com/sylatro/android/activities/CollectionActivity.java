package com.sylatro.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.libs.BaseActivity;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4User;
import com.sylatro.android.models.M4View;
import com.sylatro.android.pages.audios.AudiosStandardList;
import com.sylatro.android.pages.news.NewsStandardList;
import com.sylatro.android.pages.photos.PhotosStandardList;
import com.sylatro.android.pages.videos.VideosStandardList;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;

import org.videolan.vlc.R;

/**
 * The favourites board: the user's favourites (M4User.getFavs) in four groups, each shown by the
 * old-style list of its type. The groups become M4App.views 0-3, which the detail screen opened in
 * "collection" mode looks up; its delete button's broadcast removes the favourite here.
 */
public class CollectionActivity extends BaseActivity {
	// In the order of M4User.getFavs: article, photos, videos, audios.
	private static final String[] TYPES = { M4View.TYPE_NEWS, M4View.TYPE_PHOTOS, M4View.TYPE_VIDEOS, M4View.TYPE_AUDIOS };
	/**
	 * TITLES, BLOCKS, COUNTS and AREAS are indexed together with TYPES. A new group needs an entry
	 * in each and a case in show.
	 */
	private static final int[] TITLES = { R.string.collection_article, R.string.collection_photo, R.string.collection_video, R.string.collection_audio };
	private static final int[] BLOCKS = { R.id.collection_news_block, R.id.collection_photos_block, R.id.collection_videos_block, R.id.collection_musics_block };
	private static final int[] COUNTS = { R.id.collection_news_count, R.id.collection_photos_count, R.id.collection_videos_count, R.id.collection_musics_count };
	private static final int[] AREAS = { R.id.collection_news_area, R.id.collection_photos_area, R.id.collection_videos_area, R.id.collection_musics_area };

	private AudiosStandardList audios = null;

	public static void start(Context context) {
		context.startActivity(new Intent(context, CollectionActivity.class));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		header_center.setText(R.string.collection_title);
		// Inflated against the section, so the groups' weights share its whole height.
		setSectionView(inflater.inflate(R.layout.collection, section, false));

		// Unregistered in onDestroy.
		registerReceiver(deleteReceiver, deleteActions());

		// A null uri removes nothing and only reads the favourites.
		new FavsTask(null, 0).execute();
	}

	/** The broadcasts FavButton sends when a favourite is deleted in collection mode. */
	static IntentFilter deleteActions() {
		IntentFilter iff = new IntentFilter();
		iff.addAction(FavButton.NEWS_DELETE_COLLECT);
		iff.addAction(FavButton.PHOTO_DELETE_COLLECT);
		iff.addAction(FavButton.VIDEO_DELETE_COLLECT);
		iff.addAction(FavButton.AUDIO_DELETE_COLLECT);
		return iff;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(deleteReceiver);
		// The audio list holds a bound service, which is let go with the screen.
		if (audios != null) audios.unbindService();
		super.onDestroy();
	}

	/**
	 * The detail's delete button names the favourite it shows.
	 */
	BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each delete starts its own task. A missing id extra reads as 0.
			new FavsTask(intent.getStringExtra("uri"), intent.getIntExtra("id", 0)).execute();
		}
	};

	/**
	 * Removes the given favourite first, if any, then reads the favourites again.
	 */
	private class FavsTask extends AsyncTask {
		private String uri = null;
		private int id = 0;
		private ArrayList<ArrayList<M4Node>> favs = null;

		FavsTask(String uri, int id) {
			this.uri = uri;
			this.id = id;
		}

		@Override
		public void doTask() {
			// The removal comes before the read, so the list shown no longer holds the deleted
			// favourite.
			if (uri != null) M4User.removeFav(getApplicationContext(), uri, id);
			favs = M4User.getFavs(getApplicationContext());
		}

		@Override
		public void onDone() {
			show(favs);
		}
	}

	private void show(ArrayList<ArrayList<M4Node>> favs) {
		// A new reading replaces the audio list, so the old list's service is unbound first.
		if (audios != null) audios.unbindService();
		audios = null;
		// The groups are rebuilt from empty, so group i is always M4App.views entry i, as the
		// detail screen's viewIndex expects.
		M4App.views.clear();
		boolean none = true;
		for (int i = 0; i < TYPES.length; i++) {
			M4View group = new M4View(this, null, i);
			group.type = TYPES[i];
			group.title = getString(TITLES[i]);
			// A favourite's item names no nest, so each takes the nest being shown.
			ArrayList<String> nums = new ArrayList<String>();
			// When getFavs gives fewer than four groups, the missing ones show as empty.
			for (M4Node node : i < favs.size() ? favs.get(i) : new ArrayList<M4Node>()) {
				if (node == null) continue;
				// Lets the detail screen find this node's group in M4App.views.
				node.viewIndex = i;
				group.nodes.add(node);
				// nums stays parallel to group.nodes: one nest number per node.
				nums.add(M4App.sylatro_num);
			}
			M4App.views.add(group);

			// An empty group hides its whole block, count line included.
			findViewById(BLOCKS[i]).setVisibility(group.nodes.isEmpty() ? View.GONE : View.VISIBLE);
			((TextView) findViewById(COUNTS[i])).setText(group.title + " (" + group.nodes.size() + ")");
			if (group.nodes.isEmpty()) continue;
			none = false;
			// A list takes its adapter once, so each reading gets new lists.
			ViewGroup area = (ViewGroup) findViewById(AREAS[i]);
			area.removeAllViews();
			VariableListView list = new VariableListView(this);
			area.addView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			switch (i) {
			case 0:
				new NewsStandardList(this, group, list, "collection").setCollectionNums(nums);
				break;
			case 1:
				new PhotosStandardList(this, group, list, "collection").setCollectionNums(nums);
				break;
			case 2:
				new VideosStandardList(this, group, list, "collection").setCollectionNums(nums);
				break;
			case 3:
				audios = new AudiosStandardList(this, group, list, "collection");
				audios.setCollectionNums(nums);
				audios.setHeader(header_left, header_center, header_right);
				break;
			}
		}
		// The audio list's play-all button.
		header_right.setVisibility(audios == null ? View.GONE : View.VISIBLE);
		// The empty notice shows only when all four groups are empty.
		findViewById(R.id.collection_none).setVisibility(none ? View.VISIBLE : View.GONE);
	}
}
