/*
 * Plays a video made of several segments, fetched for an id, as one continuous timeline with a
 * seek bar and time labels. Loading starts once both the surface exists and an id is set: a
 * background task asks an API for playlist addresses, reads each playlist to collect segment
 * addresses and their lengths in milliseconds, and then prepares the first segment. Two player
 * slots alternate by playingIndex % 2. When a player is prepared, the next segment is prepared in
 * the other slot, and on completion playback moves to that slot. A background counter broadcasts
 * once a second, and the receiver refreshes the position and hides the controls when the countdown
 * runs out. release() frees the players, unregisters the receiver and cancels both tasks.
 */
package com.sylatro.android.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Loader;
import com.sylatro.android.libs.bases.Model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.videolan.vlc.R;

public class VideoView extends LinearLayout {

	/**
	 * Action of the once-a-second broadcasts that UpdateCounter sends and updateReceiver listens
	 * for; initVideoView registers the receiver for it.
	 */
	private static final String RECEIVER_ACTION = "con.mee4.android.views.VideoView.UpdateReceiver";
	
	/**
	 * Video id to load; -1 means none, and openVideos and start() do nothing until setId gives a
	 * value of 0 or more.
	 */
	protected int id = -1;
	/**
	 * Segment a seek-bar drag moved to; onCompletion uses it in place of the next segment while it
	 * is above -1, and every drag resets it to -1 at its start and end.
	 */
	protected int seekIndex = -1;
	/**
	 * Where in its segment a seek's new player starts once prepared; 0 means from the start.
	 */
	protected int seekTime = 0;
	protected int playingIndex = 0;
	protected int totalDuration = 0;
	/**
	 * Ticks left before the controls hide: UpdateCounter lowers it by one each second, and
	 * updateReceiver hides the header and controller once it is 0 or less.
	 */
	protected int controlShowingCount = 5;
	/**
	 * Whether updateReceiver is registered; a screen left a second time releases the view again.
	 */
	private boolean receiverRegistered = false;
	protected Context context = null;
	protected TextView title = null;
	protected TextView total = null;
	protected TextView current = null;
	protected SeekBar progress = null;
	protected SurfaceView display = null;
	protected ImageButton control = null;
	protected ProgressBar loading = null;
	protected SurfaceHolder holder = null;
	protected RelativeLayout header = null;
	/**
	 * Two slots indexed by segment number % 2: the current segment plays in one while the next
	 * prepares in the other. Null until loadPlayers runs, and again after release().
	 */
	protected MediaPlayer[] players = null;
	protected LinearLayout controller = null;
	protected LayoutInflater inflater = null;
	protected VideoLoader videoLoader = new VideoLoader();
	protected UpdateCounter timeUpdater = new UpdateCounter();
	
	/**
	 * Addresses and lengths in milliseconds per segment; index i of each list names the same
	 * segment.
	 */
	protected ArrayList<String> urls = new ArrayList<String>();
	protected ArrayList<Float> durations = new ArrayList<Float>();
	
	/**
	 * Returning true marks the error handled, so MediaPlayer does not also call onCompletion for
	 * this player.
	 */
	MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Toast.makeText(context, "不能播放此视频", Toast.LENGTH_SHORT).show();
			loading.setVisibility(View.GONE);
			return true;
		}
	};

	MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Every prepared player also preloads the segment after the current one into the other
			// slot, if that slot is empty, so segments follow each other without a wait.
			if (urls.size() > playingIndex + 1 && players[(playingIndex + 1) % 2] == null)
				players[(playingIndex + 1) % 2] = newPlayer(urls.get(playingIndex + 1));
			if (progress != null) {
				progress.setMax(getDuration());
				total.setText(formatTime(getDuration()));
			}
			// Only the current slot's player takes a pending seek offset; the preloaded next
			// player is not seeked.
			if (mp == players[playingIndex % 2] && seekTime > 0) {
				mp.seekTo(seekTime);
				seekTime = 0;
			}
			// start() acts only on the current slot, so a next segment that is prepared early
			// waits until onCompletion starts it.
			start();
			if (controller != null) {
				control.setEnabled(true);
				progress.setEnabled(true);
			}
			if (loading != null) loading.setVisibility(View.GONE);
		}
	};
	
    MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// After the last segment nothing happens, and the players stay as they are.
			if (playingIndex + 1 < urls.size()) {
				if (seekIndex > -1) {
					playingIndex = seekIndex;
				} else {
					playingIndex ++;
				}
				Log.d("Max-VideoView.java", "completion playingIndex : " + playingIndex);
				if (players[playingIndex % 2] != null) players[playingIndex % 2].start();
				// The finished segment's slot takes the segment after the one now playing.
				mp.release();
				players[(playingIndex + 1) % 2] = playingIndex + 1 < urls.size() ? newPlayer(urls.get(playingIndex + 1)) : null;
			}
		}
	};
	
	View.OnClickListener controlClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isPlaying()) pause();
			else start();
		}
	};
	
	SeekBar.OnSeekBarChangeListener progressChange = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) current.setText(formatTime(progress));
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			seekIndex = -1;
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The bar's value is a position on the whole timeline; the loop subtracts each
			// segment's length until the time falls inside segment i. With lengths 15000 and
			// 12000, a drag to 20000 gives segment 1 at 5000.
			int time = seekBar.getProgress();
			boolean isPlaying = isPlaying();
			if (players != null && players.length > 0) {
				for (int i = 0; i < durations.size(); i ++) {
					if (time < durations.get(i).intValue()) {
						Log.d("Max-VideoView.java", "seeking playingIndex = " + playingIndex);
						Log.d("Max-VideoView.java", "seeking i = " + i);
						// Within the current segment, seek in place. Otherwise free the current
						// player, build a fresh one for segment i, and keep the controls disabled
						// until onPrepared runs, which seeks it to the time within segment i.
						if (playingIndex == i && players[playingIndex % 2] != null) {
							players[playingIndex % 2].seekTo(time);
						} else {
							seekIndex = i;
							control.setEnabled(false);
							progress.setEnabled(false);
							if (players[playingIndex % 2] != null) {
								players[playingIndex % 2].release();
								players[playingIndex % 2] = null;
							}
							playingIndex = i;
							if (players[i % 2] != null) players[i % 2].release();
							seekTime = time;
							players[i % 2] = newPlayer(urls.get(i));
							if (isPlaying) start();
							else pause();
							Log.d("Max-VideoView.java", "seek time = " + time);
						}
						break;
					} else {
						Log.d("Max-VideoView.java", 
								time + " - " + durations.get(i).intValue() + " = " + (time - durations.get(i).intValue()));
						time -= durations.get(i).intValue();
					}
				}
			}
			// Reset so a later completion moves on to the next segment rather than to a seek
			// target.
			seekIndex = -1;
		}};

	SurfaceHolder.Callback SurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) { }

		@Override
		public void surfaceCreated(SurfaceHolder h) {
			// setDisplay needs the surface, so loading is tried here as well as in setId;
			// whichever of the two comes second starts it.
			holder = h;
			openVideos();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) { }
	};
	
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.d("Max-VideoView.java", "update control time ...");
        	current.setText(formatTime(getCurrentPosition()));
        	progress.setProgress(getCurrentPosition());
        	if (controlShowingCount <= 0) {
        		header.setVisibility(View.GONE);
        		controller.setVisibility(View.GONE);
        	}
        }
    };
	
	public VideoView(Context context) {
		super(context);
		this.context = context;
		initVideoView();
	}
	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initVideoView();
	}
	/**
	 * The id is set after the layout is built, so the loader starts as soon as the surface also
	 * exists.
	 */
	public VideoView(Context context, int id) {
		super(context);
		this.context = context;
		initVideoView();
		setId(id);
	}
	
	/**
	 * Inflates the player layout, wires the controls and the surface callback, and registers
	 * updateReceiver, which release() unregisters.
	 */
	private void initVideoView() {
		playingIndex = 0;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(inflater.inflate(R.layout.player, null, false));
		title = (TextView) findViewById(R.id.title);
		total = (TextView) findViewById(R.id.total);
		current = (TextView) findViewById(R.id.current);
		header = (RelativeLayout) findViewById(R.id.header);
		loading = (ProgressBar) findViewById(R.id.loading);
		progress = (SeekBar) findViewById(R.id.play_progress);
		progress.setOnSeekBarChangeListener(progressChange);
		control = (ImageButton) findViewById(R.id.play_control);
		control.setOnClickListener(controlClick);
		controller = (LinearLayout) findViewById(R.id.controller);
		display = (SurfaceView) findViewById(R.id.display);
		display.getHolder().addCallback(SurfaceCallback);
		display.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		display.setFocusable(true);
		display.setFocusableInTouchMode(true);
		display.requestFocus();
        IntentFilter filter = new IntentFilter();
        filter.addAction(RECEIVER_ACTION);
        context.registerReceiver(updateReceiver, filter);
        receiverRegistered = true;
	}
	
	private void openVideos() {
		// The loader runs once: a surface made again, or a second id, finds it already run.
		if (holder != null && id > -1 && videoLoader.getStatus() == AsyncTask.Status.PENDING) {
			videoLoader.execute();
		}
	}
	
	/**
	 * The view id doubles as the video id, so setting it may start the loader.
	 */
	@Override
	public void setId(int id) {
		super.setId(id);
		this.id = id;
		openVideos();
	}
	
	public void start() {
		// Starting needs a video id and a player in the current slot; otherwise nothing changes,
		// not even the icon.
		if (players != null && players.length > 0 && id > -1 && players[playingIndex % 2] != null) {
			if (!isPlaying()) {
				Log.d("Max-VideoView.java", "start with playingIndex : " + playingIndex);
				players[playingIndex % 2].start();
			}
			Log.d("Max-VideoView.java", "time update task status : " + timeUpdater.getStatus());
			// The counter task starts on the first play; while it is running, later calls leave it
			// alone.
			if (timeUpdater.getStatus() != AsyncTask.Status.RUNNING) {
				Log.d("Max-VideoView.java", "execute time update task ...");
				timeUpdater.execute();
			}
			control.setImageResource(android.R.drawable.ic_media_pause);
		}
	}

	public void pause() {
		if (players != null && players.length > 0 && players[playingIndex % 2] != null) {
			if (isPlaying()) {
				Log.d("Max-VideoView.java", "pause with playingIndex : " + playingIndex);
				players[playingIndex % 2].pause();
			}
			control.setImageResource(android.R.drawable.ic_media_play);
		}
	}

	public void stop() {
		if (players != null && players.length > 0 && players[playingIndex % 2] != null)
			players[playingIndex % 2].stop();
		// The play icon is set even when no player exists.
		control.setImageResource(android.R.drawable.ic_media_play);
	}
	
	public void release() {
		// Frees both slots and sets players to null, so start, pause, isPlaying and the touch
		// handlers do nothing afterwards.
		if (players != null && players.length > 0) {
			stop();
			for (int i = 0; i < players.length; i ++) {
				if (players[i] != null) {
					players[i].release();
					players[i] = null;
				}
			}
			players = null;
		}
		urls.clear();
		if (receiverRegistered) context.unregisterReceiver(updateReceiver);
		receiverRegistered = false;
		// cancel(true) interrupts the loader if it is still fetching; the counter stops at its
		// next check of isCancelled.
		videoLoader.cancel(true);
		timeUpdater.cancel(true);
	}
	
	private void loadPlayers() {
		// Runs on the loader's background thread after loadUrls. The slots are built only once,
		// and segment 0 is prepared; its onPrepared then preloads segment 1.
		if (holder != null && !urls.isEmpty() && urls.size() > 0 && players == null) {
			playingIndex = 0;
			players = new MediaPlayer[2];
			if (urls.size() > 0) {
				players[0] = newPlayer(urls.get(0));
				Log.d("Max-VideoView.java", "playingIndex : " + playingIndex);
			}
		}
	}
	
	private String loadUrls() {
		if (id > -1) {
	    	// Asks the API for this id's playlist addresses; each entry of the returned urls array
	    	// is one playlist, read in turn below.
	    	String api = Model.formatURI(context.getApplicationContext(), context.getString(R.string.api_video_play), id+"");
	    	JSONArray array = Model.jsonGetArray(APILoader.get(context.getApplicationContext(), api, HttpTypes.HTTP_GET, 200), "urls");
	    	if (array != null && array.length() > 0) {
	    		String[] m3u8s = new String[array.length()];
	    		for (int i = 0; i < array.length(); i ++) m3u8s[i] = Model.jarrayGetString(array, i, null);
	    		Log.d("Max-VideoView.java", "m3u8s[0] : " + m3u8s[0]);
	    		for (int i = 0; i < m3u8s.length; i ++) {
					try {
						float duration = 0;
						float subDuration = 0;
						int index = 0;
						// Earlier playlists' segments come first in durations; index counts this one's.
						int first = durations.size();
						String inputLine = null;
						HttpResponse response = Loader.load(context.getApplicationContext(), m3u8s[i], HttpTypes.HTTP_GET, true);
						BufferedReader m3u8Buffer = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
						while ((inputLine = m3u8Buffer.readLine()) != null) {
							// Each #EXTINF: rewrites the current segment's entry with the running
							// length before this piece, then adds this piece's length to the
							// running totals.
							if (inputLine.length() > 0 && inputLine.startsWith("#EXTINF:")) {
								if (index > 0 && durations.size() >= first + index) durations.remove(first + index - 1);
								durations.add(new Float(subDuration * 1000));
								inputLine = inputLine.replaceAll("(#EXTINF:|,)", "");
								subDuration += Float.parseFloat(inputLine);
								duration += Float.parseFloat(inputLine);
							}
							// A line naming ipad<index>_0.ts starts a new segment, and other
							// address lines are further pieces of the current one. Pieces of 10 s
							// and 5 s for segment 0, then 8 s and 4 s for segment 1, give
							// durations 15000 and 12000.
							if (inputLine.length() > 0 && inputLine.startsWith("http://") && inputLine.indexOf("ipad" + index + "_0.ts") != -1) {
								// subDuration holds the previous segment's total plus this new
								// piece's length, so subtracting the total leaves just the new
								// piece: 18 - 10 = 8 in the example above.
								if (index > 0) subDuration -= durations.get(first + index - 1) / 1000;
								index ++;
								// resolve the segment's redirect target without following it
								HttpURLConnection ucon = (HttpURLConnection)(new URL(inputLine)).openConnection();
								ucon.setInstanceFollowRedirects(false);
								// The address kept is the Location header without its query
								// string; a target with no '?' makes substring throw, which ends
								// this playlist through the catch below.
								String path = new URL(ucon.getHeaderField("Location")).toString();
								path = path.substring(0, path.indexOf("?"));
								// An address already listed is not added a second time.
								if (urls.indexOf(path) == -1) {
									urls.add(path);
									Log.d("Max-VideoView.java", "video path : " + path);
								}
							}
						}
						// The last segment's length is written as each earlier one is, at the next
						// #EXTINF: here, at the playlist's end.
						if (index > 0) {
							if (durations.size() >= first + index) durations.remove(first + index - 1);
							durations.add(new Float(subDuration * 1000));
						}
						// totalDuration sums every piece of every playlist in milliseconds and
						// sets the seek bar's range.
						totalDuration += (int) (duration * 1000);
					} catch (Exception e) {
						// A playlist cut short keeps the segments that have both an address and a
						// length, so urls and durations stay in step.
						while (urls.size() > durations.size()) urls.remove(urls.size() - 1);
						while (durations.size() > urls.size()) durations.remove(durations.size() - 1);
					}
				}
	    		// Builds one playlist text covering all segments, each with its length in seconds,
	    		// and returns it.
	    		StringBuilder playm3u8 = new StringBuilder("#PLSEXTM3U\n#EXT-X-TARGETDURATION:").append(totalDuration).append("\n#EXT-X-DISCONTINUITY\n");
	    		for (int i = 0; i < urls.size(); i ++) {
    				playm3u8.append("#EXTINF:").append(durations.get(i) / 1000).append("\n");
    				playm3u8.append(urls.get(i)).append("\n");
	    		}
	    		return playm3u8.append("#EXT-X-ENDLIST").toString();
	    	}
		}
		return null;
	}
	
	/**
	 * Returns a player that prepares in the background and reports to onPrepared, onError and
	 * onCompletion, or null if setting it up throws; callers treat a null slot as no player.
	 */
	private MediaPlayer newPlayer(String url) {
		MediaPlayer player;
		Log.d("Max-VideoView.java", "player url = " + url);
		try {
			player = new MediaPlayer();
			player.setOnErrorListener(onError);
			player.setOnPreparedListener(onPrepared);
			player.setOnCompletionListener(onCompletion);
			player.setDisplay(holder);
			player.setDataSource(url);;
			player.prepareAsync();
			player.setScreenOnWhilePlaying(true);
		} catch (Exception e) {
			player = null;
		}
		return player;
	}
	
    private void toggleMediaControlsVisiblity() {
    	// When both bars are hidden, shows them and restarts the countdown at 5; otherwise hides
    	// both and zeroes the countdown, so the receiver keeps them hidden.
    	if (!controller.isShown() && !header.isShown()) {
    		header.setVisibility(View.VISIBLE);
    		controller.setVisibility(View.VISIBLE);
    		controlShowingCount = 5;
    	} else {
    		header.setVisibility(View.GONE);
    		controller.setVisibility(View.GONE);
    		controlShowingCount = 0;
    	}
    }
    
	public int getDuration() { return totalDuration; }
	
	/**
	 * Timeline position is the sum of the lengths of earlier segments plus the current player's
	 * position: segment 1 at 5000, after a first segment of 15000, gives 20000.
	 */
	public int getCurrentPosition() {
		int position = 0;
		if (players != null && players.length > 0) {
			if (playingIndex > 0) {
				for (int i = 0; i < playingIndex; i ++) {
					position += durations.get(i).intValue();
				}
			}
			if (players[playingIndex % 2] != null) position += players[playingIndex % 2].getCurrentPosition();
		}
		return position;
	}
	public boolean isPlaying() {
		// False when the current slot has no player.
		return players != null && players.length > 0 && players[playingIndex % 2] != null 
				? players[playingIndex % 2].isPlaying() : false;
	}
	
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	// Returns false, so the touch is not consumed; the controls toggle only once players
    	// exist.
    	if (players != null && controller != null && header != null) toggleMediaControlsVisiblity();
		return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
    	if (players != null && controller != null && header != null) toggleMediaControlsVisiblity();
		return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// These keys keep their default handling and never toggle the controls.
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_CALL
				|| keyCode == KeyEvent.KEYCODE_ENDCALL
				) {
			return super.onKeyDown(keyCode, event);
		} else if (players != null && players.length > 0 && controller != null) {
			// The headset button pauses and shows the controls, or plays and hides them. Any other
			// key only toggles the controls before default handling.
			if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
				if (isPlaying()) {
					pause();
					header.setVisibility(View.VISIBLE);
					controller.setVisibility(View.VISIBLE);
				} else {
					start();
					header.setVisibility(View.GONE);
					controller.setVisibility(View.GONE);
				}
				return true;
			} else toggleMediaControlsVisiblity();
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Whole seconds as mm:ss, each part padded to two digits; minutes do not wrap into hours, so
     * 3725000 ms gives 62:05.
     */
    public String formatTime(int msec){
    	int second = msec / 1000;
    	String m = second / 60 < 10 ? "0" + second / 60 : second / 60 + "";
    	String s = second % 60 < 10 ? "0" + second % 60 : second % 60 + "";
    	return m + ":" + s;
    }
    
    /**
     * Ticks once per second for the life of the view. It never returns on its own: it ends at the
     * next tick after cancel() in release().
     */
    class UpdateCounter extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... params) {
			while (!isCancelled()) {
				SystemClock.sleep(1000);
				Log.d("Max-VideoView.java", "control showing count = " + controlShowingCount);
				if (controlShowingCount > 0) controlShowingCount --;
				// This runs on a background thread, so the screen is updated through the broadcast
				// handled by updateReceiver, not from here.
				context.sendBroadcast(new Intent(RECEIVER_ACTION));
			}
			return null;
		}
	}
	
	class VideoLoader extends AsyncTask<Void, Void, Void> {
		@Override
		public Void doInBackground(Void... params) {
			// Run in this order because loadPlayers needs urls filled first, and both stay off the
			// main thread.
			loadUrls();
			loadPlayers();
			return null;
		}
	}
}
