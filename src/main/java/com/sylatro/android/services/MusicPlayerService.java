/*
 * Plays a list of audio URLs with one MediaPlayer and reports state changes to registered
 * listeners. Clients reach the instance through MusicServiceBinder, set the play list and call
 * play(index), which resumes, restarts or starts depending on mCurrentState. The private play()
 * resets the player and prepares the URL asynchronously. onPrepared moves from BUFFERING to
 * PLAYING and starts a timer whose task posts to a main-looper handler, which sends positions to
 * listeners. Completion can advance through the list, calls pause and resume playback, and
 * unbinding stops it.
 */
package com.sylatro.android.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayerService extends Service {
	private static final String TAG = "Mee4/MusicPlayerService";

	public interface OnStateChangeListener{
		void onProgressUpdate(int position);	
		void onStop(int index);	
		void onBuffering(int index);	
		void onPlaying(int index, int duration);
		void onPause(int index);	
		void onError(int index);
	}
	/**
	 * Created in onCreate, and released and set to null in onDestroy.
	 */
	public MediaPlayer mPlayer;
	public int mCurrentIndex = 0;
	/**
	 * Always one of the STATE_ constants declared at the end of the class.
	 */
	public int mCurrentState = STATE_STOP;

	private ArrayList<String> mPlayList;
	private Timer mSendProgressTimer;
	private SendProgressHandler mSendProgressHandler;
	private ArrayList<OnStateChangeListener> mOnStateChangeListeners;
	private MusicServiceBinder mBinder = new MusicServiceBinder();
	private PhoneState mPhoneState;
	private boolean isAutoNext = true;

	@Override
	public void onCreate(){
		super.onCreate();
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
		}
		mOnStateChangeListeners = new ArrayList<OnStateChangeListener>();
		mSendProgressHandler = new SendProgressHandler(getMainLooper());

		//电话监听
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);  
		mPhoneState = new PhoneState();
		// Registered here and removed with LISTEN_NONE in onDestroy.
		tm.listen(mPhoneState,PhoneStateListener.LISTEN_CALL_STATE); 
	}
	@Override
	public synchronized void onDestroy(){
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		tm.listen(mPhoneState, PhoneStateListener.LISTEN_NONE);
		mCurrentState = STATE_STOP;
		if(mSendProgressTimer != null){
			mSendProgressTimer.cancel();
		}
		mSendProgressHandler.removeMessages(0);
		if(mPlayer != null){
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
	public MediaPlayer getPlayer(){
		return mPlayer;
	}
	public synchronized void addOnStateChangeListener(OnStateChangeListener o){
		mOnStateChangeListeners.add(o);
	}
	public synchronized void removeOnStateChangeListener(OnStateChangeListener o){
		mOnStateChangeListeners.remove(o);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		// START_STICKY asks the system to recreate the service if it is killed after being
		// started.
		return START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder ;
	}

	public void setPlayList(ArrayList<String> playList){
		mPlayList = playList;
	}
	public ArrayList<String> getPlayList(){
		return mPlayList;
	}
	/**
	 * PLAYING on the same index does nothing; PAUSE on the same index resumes; any other index
	 * stops and then starts the new one; STOP or ERROR start directly. A call while BUFFERING is
	 * ignored.
	 */
	public synchronized void play(int nodeIndex){
		if(mCurrentState == STATE_PLAYING){
			if(nodeIndex != mCurrentIndex){
				stop();
				mCurrentIndex = nodeIndex;
				play();
			}
		}else if(mCurrentState == STATE_PAUSE){
			if(nodeIndex == mCurrentIndex){
				resume();
			}else{
				stop();
				mCurrentIndex = nodeIndex;
				play();
			}
		}else if(mCurrentState == STATE_STOP
		||mCurrentState == STATE_ERROR){
			mCurrentIndex = nodeIndex;
			play();
		}
	}

	/**
	 * Listeners hear onPlaying before start, and a new progress timer replaces the one that pause
	 * cancelled.
	 */
	private synchronized void resume(){
		mCurrentState = STATE_PLAYING;
		for(int i = 0; i < mOnStateChangeListeners.size(); i++){
			OnStateChangeListener o = mOnStateChangeListeners.get(i);
			if(o != null){
				o.onPlaying(mCurrentIndex, mPlayer.getDuration());
			}
		}
		mPlayer.start();
		mSendProgressTimer = new Timer();
		mSendProgressTimer.scheduleAtFixedRate(new SendProgressTask(mSendProgressHandler), 0, 1000);
	}
	public synchronized void pause(){
		if (null != mPlayer && mPlayer.isPlaying()) {
			mCurrentState = STATE_PAUSE;
			mPlayer.pause();
			for(int i = 0; i < mOnStateChangeListeners.size(); i++){
				OnStateChangeListener o = mOnStateChangeListeners.get(i);
				if(o != null){
					o.onPause(mCurrentIndex);
				}
			}
			mSendProgressTimer.cancel();
		}
	}
	public synchronized void stop(){
		mCurrentState = STATE_STOP;
		mPlayer.stop();
		if(mSendProgressTimer != null){
			mSendProgressTimer.cancel();
		}
		for(int i = 0; i < mOnStateChangeListeners.size(); i++){
			OnStateChangeListener o = mOnStateChangeListeners.get(i);
			if(o != null){
				o.onStop(mCurrentIndex);
			}
		}
	}
	public void setIsAutoNext(boolean isAutoNext){
		this.isAutoNext = isAutoNext;
	}
	/**
	 * Listeners are told about buffering before preparation; any exception here, such as a null
	 * list or an index out of range, goes through onError and leaves the state at ERROR.
	 */
	private synchronized void play(){
		mCurrentState = STATE_BUFFERING;
		for(int i = 0; i < mOnStateChangeListeners.size(); i++){
			OnStateChangeListener o = mOnStateChangeListeners.get(i);
			if(o != null){
				o.onBuffering(mCurrentIndex);
			}
		}
		try {
			if (mPlayer.isPlaying()) {
				mPlayer.stop();
			}
			mPlayer.reset();
			mPlayer.setOnCompletionListener(onCompletion);
			mPlayer.setOnErrorListener(onError);
			mPlayer.setOnPreparedListener(onPrepared);
			mPlayer.setDataSource(mPlayList.get(mCurrentIndex));
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "MediaPlayer fault " + e.getMessage());
			onError.onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	public int getCurrentState(){
		return mCurrentState;
	}

	public synchronized void seek(int seekTo){
		// Positions beyond the current duration are ignored.
		if(mPlayer != null && seekTo <= mPlayer.getDuration()){
			mPlayer.seekTo(seekTo);
		}
	}
	/**
	 * Bound to the main looper, so listeners get progress on the main thread, and only while the
	 * state is PLAYING.
	 */
	class SendProgressHandler extends Handler {

		public SendProgressHandler(Looper mainLooper) {
			super(mainLooper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(mCurrentState == STATE_PLAYING){
				for(int i = 0; i < mOnStateChangeListeners.size(); i++){
					OnStateChangeListener o = mOnStateChangeListeners.get(i);
					if(o != null){
						o.onProgressUpdate(mPlayer.getCurrentPosition());
					}
				}
			}
		}
	}
	class SendProgressTask extends TimerTask {
		private SendProgressHandler sph;

		public SendProgressTask(SendProgressHandler sp) {
			this.sph = sp;
		}

		@Override
		public void run() {
			if(mCurrentState == STATE_PLAYING){
				try {
					// The message follows a one-second sleep inside each tick, so the first
					// progress update arrives about a second after playback starts.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				sph.sendEmptyMessage(0);
			}
		}
	}

	MediaPlayer.OnPreparedListener onPrepared = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Acts only if still BUFFERING, so a stop during preparation keeps the prepared stream
			// from starting.
			if(mCurrentState == STATE_BUFFERING){
				mCurrentState = STATE_PLAYING;
				for(int i = 0; i < mOnStateChangeListeners.size(); i++){
					OnStateChangeListener o = mOnStateChangeListeners.get(i);
					if(o != null){
						o.onPlaying(mCurrentIndex, mPlayer.getDuration());
					}
				}
				mp.start();
				mSendProgressTimer = new Timer();
				mSendProgressTimer.scheduleAtFixedRate(new SendProgressTask(mSendProgressHandler), 0, 1000);
			}
		}
	};
	MediaPlayer.OnErrorListener onError = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			mCurrentState = STATE_ERROR;
			for(int i = 0; i < mOnStateChangeListeners.size(); i++){
				OnStateChangeListener o = mOnStateChangeListeners.get(i);
				if(o != null){
					o.onError(mCurrentIndex);
				}
			}
			if(mSendProgressTimer != null){
				mSendProgressTimer.cancel();
			}
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};
	class PhoneState extends PhoneStateListener{ 
		@Override  
		public void onCallStateChanged(int state, String incomingNumber) {  

			super.onCallStateChanged(state, incomingNumber);  
			switch(state)  
			{  
			case TelephonyManager.CALL_STATE_IDLE:  
				// Resumes only a pause that is still in effect when the call ends, whether or not
				// this listener caused it.
				if(mCurrentState == STATE_PAUSE){
					resume();
				}
				break;  
			case TelephonyManager.CALL_STATE_OFFHOOK:  
			case TelephonyManager.CALL_STATE_RINGING:  
				if(mCurrentState == STATE_PLAYING){
					pause();
				}
				break;  
			}    
		}  
	}
	@Override    
	public boolean onUnbind(Intent intent) {
		Log.e(TAG, "unbind");
		stop();
		// Returning false means onRebind is not called when a client binds again.
		return false;	    
	}
	
	MediaPlayer.OnCompletionListener onCompletion = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			stop();
			if(isAutoNext){
				// The index wraps at the end of the list: with 5 entries, index 4 moves to 0.
				mCurrentIndex = (mCurrentIndex + 1)%mPlayList.size();
				play();
			}
		}
	};

	public static final int STATE_STOP = 0;
	public static final int STATE_BUFFERING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSE = 3;
	public static final int STATE_ERROR = 4;

	/**
	 * Gives bound clients direct access to this service instance.
	 */
	public class MusicServiceBinder extends Binder {
		public MusicPlayerService getService() {
			return MusicPlayerService.this;
		}
	}
}
