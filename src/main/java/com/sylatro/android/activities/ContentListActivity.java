package com.sylatro.android.activities;

import android.os.Bundle;
import android.view.View;

import com.sylatro.android.libs.BaseActivity;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.pages.audios.AudiosStandardList;
import com.sylatro.android.pages.news.NewsStandardList;
import com.sylatro.android.pages.photos.PhotosStandardList;
import com.sylatro.android.pages.videos.VideosStandardList;
import com.sylatro.android.views.PineView;
import com.sylatro.android.views.VariableListView;

import org.videolan.vlc.R;

/**
 * One category of an old-style view (extras viewIndex, cateIndex, from the *StandardCategory
 * pages): its pinned items and the list of its view's type.
 */
public class ContentListActivity extends BaseActivity {
	private AudiosStandardList audios = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSectionView(R.layout.content_list);
	}

	/**
	 * The list is built once the page shows, after BaseActivity.onResume has found view, cate and
	 * pines.
	 */
	@Override
	public void onShow() {
		super.onShow();
		// When no category was found, nothing is built.
		if (cate == null) return;
		PineView piner = (PineView) findViewById(R.id.piner);
		// With no pinned items the pin row is hidden.
		if (pines != null && pines.size() > 0) piner.setPines(pines.toArray(new M4Node[pines.size()]));
		else piner.setVisibility(View.GONE);

		VariableListView list = (VariableListView) findViewById(R.id.list_wrap);
		// Any other type, a null one included, gets the news list.
		if (M4View.TYPE_PHOTOS.equals(view.type)) {
			// The mode "" is not collection, so the list behaves as a normal listing.
			new PhotosStandardList(this, cate, list, "");
		} else if (M4View.TYPE_VIDEOS.equals(view.type)) {
			new VideosStandardList(this, cate, list, "");
		} else if (M4View.TYPE_AUDIOS.equals(view.type)) {
			// Kept so that onDestroy can unbind the audio list's service.
			audios = new AudiosStandardList(this, cate, list, "");
			audios.setHeader(header_left, header_center, header_right);
		} else {
			new NewsStandardList(this, cate, list, "");
		}
	}

	@Override
	protected void onDestroy() {
		if (audios != null) audios.unbindService();
		super.onDestroy();
	}
}
