package com.sylatro.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylatro.android.libs.BaseActivity;
import com.sylatro.android.models.M4View;
import com.sylatro.android.pages.audios.AudiosDetail;
import com.sylatro.android.pages.news.NewsDetail;
import com.sylatro.android.pages.photos.PhotosDetail;
import com.sylatro.android.pages.videos.VideosDetail;

import org.videolan.vlc.R;

/**
 * One node of an old-style view (extras viewIndex, cateIndex, nodeIndex), shown by the detail of
 * its view's type. With collect "collection" (from the favourites screen) its fav button deletes
 * the favourite, and the screen closes once it has.
 */
public class ContentDetailActivity extends BaseActivity {
	private String collect = null;
	/** The audio detail, when this screen shows one: it unbinds from the player with the screen. */
	private AudiosDetail audios = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		hasNav = true;
		// NewsDetail and PhotosDetail show and hide the bars by broadcast.
		bindBoardCase = true;
		super.onCreate(savedInstanceState);
		// Prev/next (NewsDetailLayout) and the pinned items (PineView) pass no collect.
		collect = getIntent().getStringExtra("collect");
		if (collect == null) collect = "";
		if (collect.equals("collection")) registerReceiver(deleteReceiver, CollectionActivity.deleteActions());
	}

	/**
	 * The detail is built once the page shows (after BaseActivity.onResume has found view and
	 * node, and after the header got the view's title, which the photo detail replaces).
	 */
	@Override
	public void onShow() {
		super.onShow();
		if (node == null) return;
		if (M4View.TYPE_PHOTOS.equals(view.type)) {
			PhotosDetail detail = new PhotosDetail(this, node, section, collect);
			detail.setHeader(header_left, header_center, header_right);
			detail.setNavigation(navigation);
		} else if (M4View.TYPE_VIDEOS.equals(view.type)) {
			VideosDetail detail = new VideosDetail(this, node, section, collect);
			detail.setHeader(header_left, header_center, header_right);
			detail.setNavigation(navigation);
		} else if (M4View.TYPE_AUDIOS.equals(view.type)) {
			AudiosDetail detail = new AudiosDetail(this, node, section, collect);
			audios = detail;
			// AudiosDetail titles the header in white: the header takes the page's dark colour.
			header_background.setBackgroundResource(R.color.audio_detail_background);
			detail.setHeader(header_left, header_center, header_right);
			detail.setNavigation(navigation);
			detail.initInfo();
		} else {
			NewsDetail detail = new NewsDetail(this, node, section, collect);
			detail.setNavigation(navigation);
		}
	}

	@Override
	protected void onDestroy() {
		if (collect.equals("collection")) unregisterReceiver(deleteReceiver);
		if (audios != null) audios.unbindService();
		super.onDestroy();
	}

	BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
}
