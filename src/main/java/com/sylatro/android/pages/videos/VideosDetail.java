/*
 * Builds a swipeable detail screen for the video nodes of one view, or of one category in it, by
 * placing a ViewPager in the given section at the chosen node. The constructor takes the pinned
 * and normal node lists from M4App.views and sizes a placeholder view list to pines plus nodes. It
 * builds only the starting page; the adapter builds the others on demand with produceView. Each
 * page change sets mCurrentNode and refreshes the comment count, the prev/next arrows, the share
 * text and the favourite data, whose widgets come from setHeader and setNavigation. Each page's
 * play button looks up stream URLs in the background and, on ARM devices, appends them to the VLC
 * audio service controller.
 */
package com.sylatro.android.pages.videos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Model;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.R;

public class VideosDetail implements OnClickListener {
	public final static String where = "videos";
	private ProgressDialog pd;
	protected Context mContext = null;
	protected LinearLayout mSection = null;
	protected LinearLayout mNavigation = null;
	protected Button header_right = null;
	protected ImageView mPrev = null;
	protected ImageView mNext = null;
	protected FavButton mFav = null;
	protected ShareButton mShare = null;
	protected LayoutInflater mInflater = null;
	protected int mNodesCount = 0;
	protected M4Node mCurrentNode = null;
	protected ViewPager mViewPager = null;
	protected VideoDetailAdapter mVideoDetailAdapter = null;
	protected VideoDetailOnPageChangeListener mVideoDetailOnPageChangeListener = null;
	protected ArrayList<M4Node> mNodes = null;
	protected ArrayList<M4Node> mPines = null;
	private String collect;

	@SuppressWarnings("deprecation")
	public VideosDetail(Context context, M4Node node, LinearLayout section,
			String collect) {
		mContext = context;
		mSection = section;
		mCurrentNode = node;
		this.collect = collect;
		System.out.println(collect + "3");
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// With use_category set, the lists come from the category at node.cateIndex; otherwise
		// they come from the view itself.
		M4View view = M4App.views.get(node.viewIndex);
		if (view.use_category) {
			mNodes = view.cates.get(node.cateIndex).nodes;
			mPines = view.cates.get(node.cateIndex).pines;
		} else {
			mNodes = view.nodes;
			mPines = view.pines;
		}

		// The pager shows pines first and then nodes, so the page count is their sum. For example,
		// 2 pines and 5 nodes give 7 pages.
		mNodesCount = mNodes.size() + mPines.size();

		ArrayList<View> mViews = new ArrayList<View>();
		// Null entries mark pages not built yet, which instantiateItem fills in on first use.
		for (int i = 0; i < mNodesCount; i++)
			mViews.add(null);
		// nodeIndex is used as the pager position, so it must be the node's place in the
		// pines-then-nodes order used by onPageSelected and instantiateItem.
		mViews.set(mCurrentNode.nodeIndex, produceView(mCurrentNode));

		mVideoDetailAdapter = new VideoDetailAdapter(mViews);
		mVideoDetailOnPageChangeListener = new VideoDetailOnPageChangeListener();

		mViewPager = new ViewPager(mContext);
		mViewPager.setAdapter(mVideoDetailAdapter);
		mViewPager.setOnPageChangeListener(mVideoDetailOnPageChangeListener);
		mViewPager.setCurrentItem(mCurrentNode.nodeIndex);
		// Keeps two pages on each side of the current one attached. Farther pages are removed from
		// the pager but stay cached in the adapter's list.
		mViewPager.setOffscreenPageLimit(2);

		mSection.addView(mViewPager);
		// On ARM the audio service is bound and LibVLC prepared up front, so a later play press
		// only needs to append URLs.
		if (Build.CPU_ABI.indexOf("arm") > -1) {
			AudioServiceController.getInstance().bindAudioService(context);
			LibVLC.useIOMX(context);
			try {
				LibVLC.getInstance(context);
			} catch (LibVlcException e) {
				e.printStackTrace();
			}
		}
	}

	public void setHeader(ImageButton header_left, TextView header_center,
			Button header_right) {
		// Stores the right header button so updateCommentButton can show the comment count now and
		// after every page change.
		this.header_right = header_right;
		updateCommentButton();
		header_center.setText("视频");
	}

	/**
	 * Builds one page from a node's icon, title and description and hides the time field. The play
	 * handler reads mCurrentNode, which onPageSelected keeps as the selected page's node.
	 */
	private View produceView(M4Node node) {
		View v = mInflater.inflate(R.layout.video_detail, null, false);
		TextView title = (TextView) v.findViewById(R.id.title);
		TextView time = (TextView) v.findViewById(R.id.time);
		TextView desc = (TextView) v.findViewById(R.id.desc);
		ImageView play = (ImageView) v.findViewById(R.id.play);
		AsyncImageView icon = (AsyncImageView) v.findViewById(R.id.icon);
		// The icon image is requested at 640×480.
		icon.loadImg(node.icon, 640, 480);
		title.setText(node.title);
		desc.setText(node.description);

		time.setVisibility(View.GONE);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A negative id or a non-ARM device shows a short "cannot play video" toast
				// instead of starting a lookup.
				if (mCurrentNode.id > -1
						&& Build.CPU_ABI.indexOf("arm") > -1) {
					new AsyncTask<Void, Void, JSONArray>() {
						@Override
						protected void onPreExecute() {
							// pd is recreated on every play press, with its own "DISMISS" receiver.
							pd = new ProgressDialog(mContext);
							pd.setTitle("读取视频中...");
							pd.setMessage("请稍候");
							pd.setCancelable(true);
							pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
								@Override
								public void onCancel(DialogInterface dialog) {
									// The lookup is cancelled too, so its answer starts nothing.
									cancel(true);
									AudioServiceController.getInstance().stop();
								}
							});
							// A "DISMISS" broadcast closes this loading dialog while it is showing.
							final BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									if (pd != null)
										pd.dismiss();
								}
							};
							// Unregistering on dismiss releases the receiver registered for this
							// press, whether the dialog closes by cancel, by broadcast or because
							// the lookup returned nothing.
							pd.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									mContext.unregisterReceiver(dismissReceiver);
								}
							});
							mContext.registerReceiver(dismissReceiver, new IntentFilter("DISMISS"));
							pd.show();
						}
						@Override
						protected JSONArray doInBackground(Void... params) {
							// The lookup URI is built from the api_video_play string resource and
							// the current node's id.
							String api = Model.formatURI(mContext, mContext.getString(R.string.api_video_play), mCurrentNode.id + "");
							return Model.jsonGetArray(APILoader.get(mContext, api, HttpTypes.HTTP_GET, 200, false), "urls");
						}
						@Override
						protected void onPostExecute(JSONArray array) {
							// A null or empty result closes the dialog. Otherwise the dialog stays
							// open until a "DISMISS" broadcast or a user cancel.
							if (array != null && array.length() > 0) {
								String[] m3u8s = new String[array.length()];
								for (int i = 0; i < array.length(); i++)
									m3u8s[i] = Model.jarrayGetString(array, i, null);
								AudioServiceController c = AudioServiceController.getInstance();
								ArrayList<String> media = new ArrayList<String>();
								for (int i = 0; i < m3u8s.length; i++)
									media.add(m3u8s[i]);
								c.append(media);
							} else if (pd != null) {
								pd.dismiss();
							}
						}
					}.execute();
				} else
					Toast.makeText(mContext, "无法播放视频", Toast.LENGTH_SHORT).show();
			}
		});

		return v;
	}

	@SuppressWarnings("unchecked")
	private void updateCurrentNode() {
		// These parameters go to the favourite button. "where" = "videos" is added only when
		// collect is "collection".
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uri", mCurrentNode.uri);
		params.put("id", mCurrentNode.id + "");
		params.put("collect", collect);
		if (collect.equals("collection")) {
			params.put("where", where);
		}
		params.put("shareContent", mCurrentNode.title + "\n"
				+ mCurrentNode.description);
		updateCommentButton();
		Log.e("VideosDetail", "update node");

		// The previous arrow is hidden on the first page and the next arrow on the last. With 7
		// pages, index 0 hides prev and index 6 hides next.
		if (mPrev != null) {
			if (mCurrentNode.nodeIndex > 0)
				mPrev.setVisibility(View.VISIBLE);
			else
				mPrev.setVisibility(View.GONE);
		}

		if (mNext != null) {
			if (mCurrentNode.nodeIndex < mNodesCount - 1)
				mNext.setVisibility(View.VISIBLE);
			else
				mNext.setVisibility(View.GONE);
		}

		if (mShare != null)
			mShare.setContent(mCurrentNode.title + "\n"
					+ mCurrentNode.description);

		if (mFav != null)
			mFav.setData(params);
	}

	private void updateCommentButton() {
		if (header_right != null) {
			// Counts above 99 show "99+", so 150 shows "99+" and 7 shows "7". Zero or fewer shows
			// the empty icon with no text.
			if (mCurrentNode.comments > 0) {
				header_right.setBackgroundResource(R.drawable.comment_icon);
				String s = (mCurrentNode.comments > 99 ? "99+"
						: mCurrentNode.comments + "");
				header_right.setText(s);
			} else {
				header_right.setBackgroundResource(R.drawable.comment_empty_icon);
				header_right.setText("");
			}
		}
	}

	/**
	 * Turns milliseconds into minutes:seconds using integer division, without zero padding. For
	 * example, 65000 gives "1:5".
	 */
	public String formatTime(int time) {
		int seconds = time / 1000;
		return (int) seconds / 60 + ":" + seconds % 60;
	}

	/**
	 * Inflates the navigation bar into the given layout and looks up its arrows, share and
	 * favourite widgets. It then calls updateCurrentNode so they match the current page straight
	 * away.
	 */
	public void setNavigation(LinearLayout navigation) {
		mNavigation = navigation;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		View bar = mInflater.inflate(R.layout.video_detail_bar, null, false);
		mNavigation.addView(bar, lp);
		mPrev = (ImageView) navigation.findViewById(R.id.prev);
		mNext = (ImageView) navigation.findViewById(R.id.next);
		mPrev.setOnClickListener(this);
		mNext.setOnClickListener(this);
		mShare = (ShareButton) navigation.findViewById(R.id.share);
		mFav = (FavButton) navigation.findViewById(R.id.fav);

		updateCurrentNode();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.prev:
			// Moves one page with animation. The arrows are hidden at the ends, and mCurrentNode
			// changes only when onPageSelected runs.
			mViewPager.setCurrentItem(mCurrentNode.nodeIndex - 1, true);
			break;
		case R.id.next:
			mViewPager.setCurrentItem(mCurrentNode.nodeIndex + 1, true);
			break;
		}
	}

	class VideoDetailOnPageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * Maps a position back to its node with pines first. With 2 pines, position 1 is
		 * mPines.get(1) and position 3 is mNodes.get(1).
		 */
		@Override
		public void onPageSelected(int position) {
			Log.e("VideosDetail", "select " + position);
			int pineLength = 0;
			if (mPines != null)
				pineLength = mPines.size();
			if (position > -1) {
				if (position < pineLength)
					mCurrentNode = mPines.get(position);
				else
					mCurrentNode = mNodes.get(position - pineLength);
			}
			updateCurrentNode();
		}

	}

	/**
	 * Caches page views in the list from the constructor. destroyItem only detaches a view, so
	 * going back to a page reuses it rather than inflating it again.
	 */
	class VideoDetailAdapter extends PagerAdapter {
		private ArrayList<View> mViews;

		public VideoDetailAdapter(ArrayList<View> views) {
			mViews = views;
		}

		@Override
		public int getCount() {
			return mViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view stays in mViews after removal, so the next instantiateItem for this
			// position adds it again without rebuilding it.
			container.removeView(mViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Builds the page on first use, picking its node with the same pines-first mapping as
			// onPageSelected.
			if (mViews.get(position) == null) {	
				int pineLength = 0;
				if (mPines != null)
					pineLength = mPines.size();
				M4Node temp = null;
				if (position > -1) {
					if (position < pineLength)
						temp = mPines.get(position);
					else
						temp = mNodes.get(position - pineLength);
				}
				mViews.set(position, produceView(temp));
			}

			container.addView(mViews.get(position), 0);
			// The view itself is returned as the page key, which matches the identity check in
			// isViewFromObject.
			return mViews.get(position);
		}
	}

}
