/*
 * Shows the audio nodes of a category, or of a whole view, in a VariableListView and keeps the
 * rows in step with a bound MusicPlayerService. Either constructor fills nodes, pines and the
 * indexes, then init sizes the list and starts the bind. Once the service connects, its play list
 * is set to the pine URLs followed by the node URLs, and a state listener updates each row's
 * playing mark and the header button. Rows count only nodes while service indexes count pines
 * first, so the code adds or subtracts the pine count when moving between the two. setHeader must
 * run before any state callback, because those callbacks change mHeaderRight.
 */
package com.sylatro.android.pages.audios;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sylatro.android.activities.ContentDetailActivity;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Category;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.services.MusicPlayerService;
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;

import org.videolan.vlc.R;

public class AudiosStandardList implements View.OnClickListener {
	protected Context context = null;
	protected VariableListView list = null;
	protected boolean hasPine = false;
	protected int scrollIndex = 0;
	protected int viewIndex = -1;
	protected int cateIndex = -1;
	protected int playingIndex = -1;
	protected int pinesLength = 0;
	protected Button mHeaderRight;
	private String collect;
	private MusicPlayerService mMusicPlayerService;
	private MusicServiceConnection mMusicServiceConnection;
	private MusicPlayerService.OnStateChangeListener mOnStateChange;
	private int mPinesCount;
	
	protected M4View view = null;
	protected M4Category cate = null;
	protected ArrayList<M4Node> pines = null;
	protected ArrayList<M4Node> nodes = null;
	/**
	 * Read on each row click and indexed by row position. It is ignored while null.
	 */
	private ArrayList<String> collection_sylatro_num = null;
	public void setCollectionNums(ArrayList<String> collection_sylatro_num) {
		this.collection_sylatro_num = collection_sylatro_num;
	}
	
	public AudiosStandardList(Context ctx, M4Category c, VariableListView l, String collect) {
		this.cate = c;
		this.list = l;
		this.context = ctx;
		this.nodes = this.cate.nodes;
		this.pines = this.cate.pines;
		this.viewIndex = this.cate.viewIndex;
		this.cateIndex = this.cate.cateIndex;
		this.collect = collect;
		// The view is looked up in M4App.views by the category's viewIndex, so updateNodes can
		// later reread the nodes from it.
		this.view = M4App.views.get(this.viewIndex);
		if (this.cate.pines != null) {
			this.pinesLength = this.cate.pines.size();
		}
		init();
	}

	/**
	 * Builds the list from the view's own nodes. cateIndex stays -1 and is sent as -1 in the
	 * Intents.
	 */
	public AudiosStandardList(Context ctx, M4View v, VariableListView l, String collect) {
		this.context = ctx;
		this.view = v;
		this.list = l;
		this.viewIndex = v.viewIndex;
		this.nodes = v.nodes;
		this.pines = v.pines;
		this.collect = collect;
		if (v.pines != null) {
			this.pinesLength = v.pines.size();
		}
		init();
	}
	
	private void init() {
		Log.e("asl", "size " + this.nodes.size());
		if (this.nodes != null) {
			this.list.setCount(this.nodes.size());
		}
		this.list.setItemHeight(DeviceInfo.conversePX(context.getApplicationContext(), 51));
		this.list.setOnGetViewListener(this.onGetView);
		this.list.setOnItemClickListener(this.onItemClick);
		// Binding completes later, so mMusicPlayerService stays null until onServiceConnected
		// runs; onGetView checks for that.
		bindService();
	}
	
	/**
	 * 设置播放列表： 置顶项在前， 普通节点在后
	 */
	private void setPlayList() {
		ArrayList<String> playList = new ArrayList<String>();
		// The pine count is recorded here so that rows and service indexes can be converted. With
		// 2 pines and 5 nodes the play list holds 7 URLs, and node row 0 is play index 2.
		mPinesCount = this.pines == null ? 0 : this.pines.size();
		for (int i = 0; i < mPinesCount; i++) {
			playList.add(this.pines.get(i).url);
		}
		for (int i = 0; i < this.nodes.size(); i++) {
			playList.add(this.nodes.get(i).url);
		}
		mMusicPlayerService.setPlayList(playList);
	}
	
	/**
	 * 绑定服务 
	 */
	private void bindService() {
		Intent i = new Intent(context, MusicPlayerService.class);
		// 创建服务连接
		mMusicServiceConnection = new MusicServiceConnection();
		// 按照服务连接， 绑定服务
		context.bindService(i, mMusicServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	class MusicServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mMusicPlayerService = ((MusicPlayerService.MusicServiceBinder) service).getService();
			// 设置歌曲列表
			setPlayList();
			// 设置状态改变监听
			mMusicPlayerService.addOnStateChangeListener(mOnStateChange = new MusicPlayerService.OnStateChangeListener() {
				@Override
				public void onPlaying(int index, int duration) {
					setPlaying();
					// Indexes below the pine count belong to pines, which have no row, so only the
					// header is updated for them.
					if (index < mPinesCount || list == null) {
						return;
					}
					// Rows are tagged with their position in onGetView. With 2 pines, play index 4
					// finds the row tagged 2. If that row is not currently built, siv is null and
					// nothing changes.
					StandardItemView siv = (StandardItemView) list.findViewWithTag(index - mPinesCount);
					if (siv != null) {
						siv.sub_icon.setVisibility(View.VISIBLE);
					}
					
				}
				@Override
				public void onPause(int index) { 
					setAllPlayable();
					if (index < mPinesCount || list == null) {
						return;
					}
					StandardItemView siv = (StandardItemView) list.findViewWithTag(index - mPinesCount);
					if (siv != null) {
						siv.sub_icon.setVisibility(View.GONE);
					}
				}
				@Override
				public void onStop(int index)  { 
					setAllPlayable();
					if (index < mPinesCount || list == null) {
						return;
					}
					StandardItemView siv = (StandardItemView) list.findViewWithTag(index - mPinesCount);
					if (siv != null) {
						siv.sub_icon.setVisibility(View.GONE);
					}
				}
				@Override
				public void onError(int index)  { 
					setAllPlayable();
					if (index < mPinesCount || list == null) {
						return;
					}
					StandardItemView siv = (StandardItemView) list.findViewWithTag(index - mPinesCount);
					if (siv != null) {
						siv.sub_icon.setVisibility(View.GONE);
					}
				}
				@Override
				public void onBuffering(int index)  { 
					// Buffering is shown the same way as playing, both on the header and on the
					// row's mark.
					setPlaying();
					if (index < mPinesCount || list == null) {
						return;
					}
					StandardItemView siv = (StandardItemView) list.findViewWithTag(index - mPinesCount);
					if (siv != null) {
						siv.sub_icon.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onProgressUpdate(int progress) {}
			});
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mMusicPlayerService = null;
		}
	}
	
	/**
	 * 关闭服务
	 */
	public void unbindService() {
		if (mMusicServiceConnection != null) {
			Log.e("tag", "unbindService");
			// The service may stay bound by another screen: this list's listener leaves it now.
			if (mMusicPlayerService != null) mMusicPlayerService.removeOnStateChangeListener(mOnStateChange);
			context.unbindService(mMusicServiceConnection);
		}
	}
	
	/**
	 * 公开的更新方法
	 */
	public void updateNodes() {
		// The nodes come from the view, or from the category at cateIndex when use_category is
		// set. setPlayList dereferences mMusicPlayerService, so this expects the service to be
		// connected already.
		this.nodes = this.view.nodes;
		if (this.view.use_category) {
			this.nodes = this.view.cates.get(this.cateIndex).nodes;
		}
		// 更新节点后同步更新播放列表
		setPlayList();
		Log.e("asl", "size " + this.nodes.size());
		this.list.setCount(this.nodes.size());
	}
	
	/**
	 * 提供元素的获取方法
	 */
    VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener(){
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			StandardItemView item = new StandardItemView(AudiosStandardList.this.context.getApplicationContext());
			item.setSpacing(24);
			item.setIconSize(100);
			item.setItemHeight(102);
			item.setSubIconWidth(88);
			// 设置标题
			item.setTitle(AudiosStandardList.this.nodes.get(position).title);
			// Title and description are read by row position, so position must be below
			// nodes.size(), which is the count given to the list.
			item.setDesc(AudiosStandardList.this.nodes.get(position).description);
			// 状态 2 或 1 时显示播放中标记
			if (mMusicPlayerService != null && position == (mMusicPlayerService.mCurrentIndex - mPinesCount) 
					&& (mMusicPlayerService.mCurrentState == MusicPlayerService.STATE_PLAYING 
					|| mMusicPlayerService.mCurrentState == MusicPlayerService.STATE_BUFFERING)) {
				// The row is marked only if it matches the current service index minus the pines.
				// With 2 pines and current index 3, row 1 is marked.
				item.sub_icon.setVisibility(View.VISIBLE);
			} else {
				item.sub_icon.setVisibility(View.GONE);
			}
			// 设置图标
			item.sub_icon.setImageResource(R.drawable.audio_state_playing);
			// This tag is the key that the state callbacks pass to findViewWithTag.
			item.setTag(position);
			if (!parent.isTouching()) {
				item.icon.loadImg(AudiosStandardList.this.nodes.get(position).icon, 100, 100);
			}
			item.desc.setSingleLine(true);
			((ViewGroup)v).addView(item);
		}
    };
    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			// 获得collection_sylatro_num
			if (AudiosStandardList.this.collection_sylatro_num != null) {
				// collection_sylatro_num is indexed by row position, so it must have at least as
				// many entries as there are rows.
				M4App.sylatro_num = AudiosStandardList.this.collection_sylatro_num.get(position);
			}
			// Converts the row to the combined pines-then-nodes order. With 3 pines, row 0 becomes
			// nodeIndex 3.
			int nodeIndex = AudiosStandardList.this.pinesLength + position;
			Intent i = new Intent(AudiosStandardList.this.context, ContentDetailActivity.class);
			Bundle b = new Bundle();
			b.putInt("viewIndex", viewIndex);
			b.putInt("cateIndex", cateIndex);
			b.putInt("nodeIndex", nodeIndex);
			b.putString("collect", collect);
			b.putString("flag", "refresh");
			i.putExtras(b);
			AudiosStandardList.this.context.startActivity(i);
		}
    };

	/**
	 * The cast needs header_right to sit in a FrameLayout. Its size is 70 by 30, converted for the
	 * device, and a click on it goes to onClick below.
	 */
	public void setHeader(ImageButton header_left, TextView header_center, Button header_right) {
		mHeaderRight = header_right;
		mHeaderRight.setBackgroundResource(R.drawable.audio_navi_all);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHeaderRight.getLayoutParams();
		params.height = DeviceInfo.conversePX(context, 30);
		params.width = DeviceInfo.conversePX(context, 70);
		mHeaderRight.setLayoutParams(params);
		mHeaderRight.setText(context.getString(R.string.audio_all_playable));
		mHeaderRight.setTextColor(Color.WHITE);
		mHeaderRight.setOnClickListener(this);
	}
	
	/**
	 * Header state while nothing is playing: the button shows the "all playable" background and
	 * text.
	 */
	private void setAllPlayable() {
		mHeaderRight.setBackgroundResource(R.drawable.audio_navi_all);
		mHeaderRight.setText(R.string.audio_all_playable);
	}
	
	/**
	 * Header state while an item is playing or buffering.
	 */
	private void setPlaying() {
		mHeaderRight.setBackgroundResource(R.drawable.audio_navi_playing);
		mHeaderRight.setText(R.string.audio_playing);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_right:
			// This dereferences mMusicPlayerService directly, so the button only works after the
			// service has connected.
			int state = mMusicPlayerService.getCurrentState();
			if (state == MusicPlayerService.STATE_PLAYING || state == MusicPlayerService.STATE_BUFFERING) {
				Intent i = new Intent(this.context, ContentDetailActivity.class);
				Bundle b = new Bundle();
				b.putInt("viewIndex", viewIndex);
				b.putInt("cateIndex", cateIndex);
				// mCurrentIndex is already in the combined pines-then-nodes order, so it is passed
				// on without adding the pine count.
				b.putInt("nodeIndex", mMusicPlayerService.mCurrentIndex);
				b.putString("collect", collect);
				b.putString("flag", "refresh");
				i.putExtras(b);
				context.startActivity(i);
			} else {
				// Starts the play list from index 0. That is the first pine if there are any,
				// otherwise the first node.
				mMusicPlayerService.play(0);
			}
			break;
		}
	}
}
