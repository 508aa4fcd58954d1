/*
 * Drives a music detail screen bound to MusicPlayerService. The constructor picks the item list, a
 * category's or the view's own pines and nodes treated as one sequence with pines first, inflates
 * the layout and binds the service. Once connected, the service gets a matching playlist of URLs
 * and a state listener that keeps the control icon, progress bar, times and gallery page in step
 * with playback. nodeIndex is shared state: gallery selection, the prev and next buttons and
 * buffering callbacks move it, and initInfo refreshes header, favourite, share and arrow
 * visibility from it. Call unbindService when the screen goes away.
 */
package com.sylatro.android.pages.audios;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.services.MusicPlayerService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.FavButton;
import com.sylatro.android.views.ShareButton;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class AudiosDetail {
    /**
     * Sent as the "where" parameter to the favourite button, only in the "collection" mode.
     */
    public static final String where = "audios";
	protected Context context = null;
	protected int viewIndex = -1;
    protected int cateIndex = -1;
    /**
     * Position in the combined sequence: values below pines.size() address pines, the rest address
     * nodes shifted by pines.size().
     */
    protected int nodeIndex = -1;
	protected int maxVolume = 0;
	protected int currentVolume = 0;
	protected AudioManager audioManager = null;
	protected LinearLayout section = null;
	protected LinearLayout navigation = null;
	protected LinearLayout[] covers = null;
	protected ProgressBar loading = null;
	protected Button header_right = null;
    protected TextView header_center = null;
	protected TextView current_time = null;
	protected TextView total_time = null;
	protected FavButton fav = null;
	protected AsyncImageView prev = null;
	protected AsyncImageView control = null;
	protected ShareButton share = null;
    protected AsyncImageView next = null;
	protected SeekBar volume = null;
    protected SeekBar progress = null;
	protected ViewPager gallery = null;
	protected LayoutInflater inflater = null;
    private MusicServiceConnection mMusicServiceConnection;
	protected M4View view = null;
	protected ArrayList<M4Node> pines = null;
	protected ArrayList<M4Node> nodes = null;
	protected M4Node node = null;
	private MusicPlayerService mMusicPlayerService;
	private MusicPlayerService.OnStateChangeListener mOnStateChange;

	/**
	 * Requires M4App.views to hold an entry at node.viewIndex and, when that view uses categories,
	 * a category at node.cateIndex; otherwise get throws.
	 */
	public AudiosDetail(Context context, M4Node node, LinearLayout section, String collect) {
		this.node = node;
		this.context = context;
		this.section = section;
		viewIndex = node.viewIndex;
        cateIndex = node.cateIndex;
        nodeIndex = node.nodeIndex;
		this.collect = collect;
        System.out.println(collect+"3");
		view = M4App.views.get(node.viewIndex);

		// pines and nodes refer to the model's own lists, so changes there show up in this
		// screen's indexes.
		if (view.use_category) {
			pines = view.cates.get(node.cateIndex).pines;
			nodes = view.cates.get(node.cateIndex).nodes;
		}
		else {
			pines = view.pines;
			nodes = view.nodes;
		}
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.section.addView(inflater.inflate(R.layout.audio_detail, null, false));

    	current_time = (TextView)section.findViewById(R.id.current_time);
    	total_time = (TextView)section.findViewById(R.id.total_time);
    	loading = (ProgressBar)section.findViewById(R.id.loading);

        progress = (SeekBar)section.findViewById(R.id.progress);
        progress.setOnSeekBarChangeListener(onSeekBarChange);

        // The node passed in only supplies indexes; the displayed node is looked up in the
        // combined sequence, e.g. with 2 pines and 5 nodes, index 3 gives nodes.get(1). An index
        // past both lists throws.
        if (nodeIndex < pines.size()) {
            this.node = pines.get(nodeIndex);
        }
        else {
            this.node = nodes.get(nodeIndex - pines.size());
        }
        // mMusicPlayerService stays null until onServiceConnected runs, and the UI that depends on
        // it waits for that.
        bindService();
	}

    private void bindService() {
        Intent i = new Intent(context, MusicPlayerService.class);
        mMusicServiceConnection = new MusicServiceConnection();
        context.bindService(i, mMusicServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Does nothing if no connection was created; after a disconnect the listener removal is
     * skipped because the service reference is null.
     */
    public void unbindService() {
        if (mMusicServiceConnection != null) {
        	// The service may stay bound by another screen: this one's listener leaves it now.
        	if (mMusicPlayerService != null) mMusicPlayerService.removeOnStateChangeListener(mOnStateChange);
        	context.unbindService(mMusicServiceConnection);
        }
    }

	/**
	 * Refreshes everything that depends on nodeIndex; views not yet attached through setHeader or
	 * setNavigation are skipped by the null checks. collect must be non-null since equals is
	 * called on it.
	 */
	public void initInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uri", node.uri);
		params.put("id", node.id + "");
		params.put("collect", collect);
        if (collect.equals("collection")) {
            params.put("where", where);
        }
        params.put("shareContent", node.title + "\n" + node.description);

        if (nodeIndex < pines.size()) {
            this.node = pines.get(nodeIndex);
        }
        else {
            this.node = nodes.get(nodeIndex - pines.size());
        }

        if (header_center != null) {
            header_center.setText(node.title);
        }
        if (header_right != null) {
            // A zero or negative comment count clears the text instead of showing 0.
            if (node.comments > 0) {
                header_right.setText(node.comments + "");
            }
            else {
                header_right.setText("");
            }
        }
        // Without a connected service the progress maximum and total time keep their previous
        // values.
        if (mMusicPlayerService != null) {
            int duration = mMusicPlayerService.mPlayer.getDuration();
            progress.setMax(duration);
            total_time.setText(getTimeText(duration));
        }

		if (share != null) {
			share.setContent(node.title + "\n" + node.description);
		}
        if (fav != null) {
            fav.setData(params);
        }

        // Arrows hide at the ends of the sequence: with 7 items, prev is hidden at index 0 and
        // next at index 6.
        if (prev != null) {
            if (nodeIndex > 0) {
                prev.setVisibility(View.VISIBLE);
            }
            else {
                prev.setVisibility(View.INVISIBLE);
            }
        }
        if (next != null) {
            if (nodeIndex < pines.size() + nodes.size() - 1) {
                next.setVisibility(View.VISIBLE);
            }
            else {
                next.setVisibility(View.INVISIBLE);
            }
        }
	}

    /**
     * Formats milliseconds as minutes and seconds, dropping the part below a second; minutes are
     * padded to two digits but not capped, so 65,432 ms gives "01:05" and 3,725,000 ms gives
     * "62:05".
     */
    public String getTimeText(int msec) {
        String time = "";
        int second = msec / 1000;

        if (second / 60 < 10) {
            time += "0";
        }
        time += second / 60 + ":";
        if (second % 60 < 10) {
            time += "0";
        }
        time += second % 60 + "";

        return time;
    }

    /**
     * Selecting a gallery item makes it current, refreshes the info, loads its cover into the icon
     * tagged with that position (GalleryAdapter sets those tags) and plays it; the service must be
     * connected by then.
     */
    AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView parent, View view, int position, long id) {
        	nodeIndex = position;
        	initInfo();
            AsyncImageView aiv = (AsyncImageView)view.findViewWithTag(position);
            if (aiv != null) {
                aiv.loadImg(node.icon, 300, 300);
            }
            mMusicPlayerService.play(nodeIndex);
        }

        @Override
        public void onNothingSelected(AdapterView parent) {

        }
    };

    /**
     * Positions are in milliseconds, as the maximum is set to the track duration. A drag seeks on
     * every user change and once more on release with the final position.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekbar, int seekProgress, boolean fromUser) {
            if (fromUser) {
            	mMusicPlayerService.seek(seekProgress);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        	mMusicPlayerService.seek(seekBar.getProgress());
        }
    };

    /**
     * header_center and header_right are only updated by initInfo, so a header attached after the
     * last initInfo call keeps its old text until the next one; the left button is not stored.
     */
    public void setHeader(ImageButton header_left, TextView header_center, Button header_right) {
        this.header_center = header_center;
        this.header_center.setTextColor(0xffffffff);
        this.header_right = header_right;
    }

	/**
	 * Must run after the constructor, which creates the inflater, and navigation's layout params
	 * must be FrameLayout params or the cast throws.
	 */
	public void setNavigation(LinearLayout navigation) {
		int normalSize = DeviceInfo.conversePX(context, 44);
		int controlSize = DeviceInfo.conversePX(context, 55);
		this.navigation = navigation;
		
		FrameLayout.LayoutParams navLP = (FrameLayout.LayoutParams)this.navigation.getLayoutParams();
    	navLP.height = DeviceInfo.conversePX(context.getApplicationContext(), 146);
    	this.navigation.setLayoutParams(navLP);
    	this.navigation.addView(inflater.inflate(R.layout.audio_detail_bar, null, true));
    	// The section's bottom padding is set to the bar's height, reserving that space at the
    	// bottom of the section.
    	section.setPadding(section.getPaddingLeft(), section.getPaddingTop(), section.getPaddingRight(), navLP.height);

    	prev = (AsyncImageView)navigation.findViewById(R.id.prev);
    	LinearLayout.LayoutParams prevLP = (LinearLayout.LayoutParams)prev.getLayoutParams();
	    prevLP.width = normalSize;
		prevLP.height = normalSize;
    	prevLP.leftMargin = DeviceInfo.conversePX(context, 8);
    	prevLP.rightMargin = DeviceInfo.conversePX(context, 8);
    	prev.setLayoutParams(prevLP);
        prev.setOnClickListener(onClick);

    	next = (AsyncImageView)navigation.findViewById(R.id.next);
    	LinearLayout.LayoutParams nextLP = (LinearLayout.LayoutParams)next.getLayoutParams();
	    nextLP.width = normalSize;
		nextLP.height = normalSize;
    	nextLP.leftMargin = DeviceInfo.conversePX(context, 8);
    	nextLP.rightMargin = DeviceInfo.conversePX(context, 8);
    	next.setLayoutParams(nextLP);
        next.setOnClickListener(onClick);

    	control = (AsyncImageView)navigation.findViewById(R.id.control);
    	LinearLayout.LayoutParams controlLP = (LinearLayout.LayoutParams)control.getLayoutParams();
	    controlLP.width = controlSize;
		controlLP.height = controlSize;
    	controlLP.leftMargin = DeviceInfo.conversePX(context, 8);
    	controlLP.rightMargin = DeviceInfo.conversePX(context, 8);
    	control.setLayoutParams(controlLP);
        control.setOnClickListener(onClick);

    	fav = (FavButton)navigation.findViewById(R.id.fav);
    	LinearLayout.LayoutParams favLP = (LinearLayout.LayoutParams)fav.getLayoutParams();
	    favLP.width = normalSize;
		favLP.height = normalSize;
    	favLP.leftMargin = DeviceInfo.conversePX(context, 6);
    	favLP.rightMargin = DeviceInfo.conversePX(context, 8);
    	fav.setLayoutParams(favLP);
        // Starts the favourite button with the node's uri and id; initInfo later replaces this
        // with the full parameter map.
        fav.setData(node.uri, node.id);

    	share = (ShareButton)navigation.findViewById(R.id.share);
    	LinearLayout.LayoutParams shareLP = (LinearLayout.LayoutParams)share.getLayoutParams();
	    shareLP.width = normalSize;
		shareLP.height = normalSize;
    	shareLP.leftMargin = DeviceInfo.conversePX(context, 8);
    	shareLP.rightMargin = DeviceInfo.conversePX(context, 6);
    	share.setLayoutParams(shareLP);
		share.setContent(node.title + "\n" + node.description);
		
		volume = (SeekBar)navigation.findViewById(R.id.volume);
		// The volume bar maps one step to one STREAM_MUSIC volume level, starting at the current
		// level.
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);  
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volume.setMax(maxVolume);
		volume.setProgress(currentVolume);
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
			    // Only user drags change the system volume; FLAG_PLAY_SOUND plays a short sound at
			    // the new level.
			    if(fromUser){  
			          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
			      }  
			}

		});
	}
	
    /**
     * Links the screen to the player service and registers the listener that keeps the UI in step
     * with playback.
     */
    class MusicServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMusicPlayerService = ((MusicPlayerService.MusicServiceBinder)service).getService();
            // The gallery is looked up only here, so onClick, which pages it, needs the connection
            // to have happened first.
            gallery = (ViewPager) AudiosDetail.this.section.findViewById(R.id.gallery);

            // A playlist is built in pines-then-nodes order and set when the service holds a
            // different one. This keeps play(nodeIndex) pointing at the same item as this
            // screen's indexes.
	            ArrayList<String> playList = new ArrayList<String>();
	            for (int i = 0; i < pines.size(); i++) {
	                playList.add(pines.get(i).url);
	            }
	            for (int i = 0; i < nodes.size(); i++) {
	                playList.add(nodes.get(i).url);
	            }
            if (!playList.equals(mMusicPlayerService.getPlayList())) {
	            mMusicPlayerService.setPlayList(playList);
            }

            // Takes the duration the player reports at connection time, before any onPlaying
            // callback updates it.
            progress.setMax(mMusicPlayerService.mPlayer.getDuration());

            int state = mMusicPlayerService.getCurrentState();
            // Other states leave the control icon as the layout defines it.
            if (state == MusicPlayerService.STATE_PLAYING || state == MusicPlayerService.STATE_BUFFERING) {
            	control.setImageResource(R.drawable.audio_stop);
            }
            // The listener is kept in mOnStateChange so unbindService can remove it.
            mMusicPlayerService.addOnStateChangeListener(mOnStateChange = new MusicPlayerService.OnStateChangeListener() {

                @Override
                public void onProgressUpdate(int p) {
                    // p is used both as the bar position and as milliseconds for the time text.
                    progress.setProgress(p);
                    current_time.setText(getTimeText(p));
                }

                @Override
                public void onError(int index) {
                	control.setImageResource(R.drawable.audio_play);
                }

                @Override
                public void onStop(int index) {
                	control.setImageResource(R.drawable.audio_play);
                }

                @Override
                public void onPause(int index) {
                	control.setImageResource(R.drawable.audio_play);
                }

				@Override
				public void onPlaying(int index, int duration) {
					control.setImageResource(R.drawable.audio_stop);
					loading.setVisibility(View.GONE);
                    progress.setMax(duration);
                    total_time.setText(getTimeText(duration));
				}
				
				@Override
				public void onBuffering(int index) {
                	control.setImageResource(R.drawable.audio_stop);
					loading.setVisibility(View.VISIBLE);
                	current_time.setText("00:00");
                    if (progress != null) {
                        progress.setProgress(0);
                        total_time.setText("00:00");
                    }
                    // When the service buffers another index than the one shown, this screen
                    // adopts it and pages the gallery there.
                    if (index != nodeIndex) {
                    	nodeIndex = index;
                    	gallery.setCurrentItem(index);
                    }
				}
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, unbindService skips removing the listener.
            mMusicPlayerService = null;
        }

    }
    
    /**
     * Gallery pages: one centred square cover per item in the combined sequence.
     */
    class GalleryAdapter extends BaseAdapter {
    	int iconSize = 0;
    	int iconMargin = 0;
        RelativeLayout.LayoutParams iconLP;
        
        public GalleryAdapter() {
            iconSize = DeviceInfo.conversePX(context.getApplicationContext(), 150);
            // Equal side margins centre the icon across the screen width: with a 1080 px screen
            // and a 300 px icon, each margin is 390 px.
            iconMargin = (DeviceInfo.getScreenWidth(context.getApplicationContext()) - iconSize) / 2;
            iconLP = new RelativeLayout.LayoutParams(iconSize , iconSize);
        }

        public int getCount() {
            return pines.size() + nodes.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	LinearLayout cover = new LinearLayout(context.getApplicationContext());
            cover.setGravity(Gravity.CENTER);
        	AsyncImageView icon = new AsyncImageView(context.getApplicationContext());
            // The tag lets onSelected find this icon through findViewWithTag.
            icon.setTag(position);
            // One LayoutParams object is shared by every icon, so its margins are set to the same
            // values again for each page.
            iconLP.setMargins(iconMargin, 0, iconMargin, 0);
            cover.addView(icon, iconLP);
            cover.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
            return cover;
        }
    }

    /**
     * Prev and next only move nodeIndex within 0 to the last index and page the gallery; they
     * start no playback themselves. The control button pauses while playing, ignores taps while
     * buffering and otherwise plays the current index.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.prev:
                if (nodeIndex > 0) {
                    nodeIndex--;
                }
                break;
            case R.id.next:
                if (nodeIndex < pines.size() + nodes.size() - 1) {
                    nodeIndex++;
                }
                break;
            case R.id.control:
                int state = mMusicPlayerService.getCurrentState();
                // 2: playing, 1: buffering
                if (state == MusicPlayerService.STATE_PLAYING) {
                    mMusicPlayerService.pause();
                }
                else if (state != MusicPlayerService.STATE_BUFFERING) {
                    mMusicPlayerService.play(nodeIndex);
                }
                break;
            }
            // Pages the gallery only when it shows another item, so a control tap with an
            // unchanged index leaves it alone.
            if (nodeIndex != gallery.getCurrentItem()) {
            	gallery.setCurrentItem(nodeIndex);
            }
        }
    };

	/**
	 * Set by the constructor; initInfo sends it as the "collect" parameter and adds "where" only
	 * when it equals "collection".
	 */
	private String collect;

}
