/*
 * An image button that shows and toggles whether a uri and id pair is one of the user's
 * favourites, with all favourite reads and writes going through M4User on AsyncTask threads.
 * setData stores the pair and starts CheckFavTask, which reads the stored state in the background;
 * setIcon then picks the drawable on the UI thread. A click either runs FavTask to flip the state
 * or, when setData(map) marked the button as a collection entry, asks for confirmation and
 * broadcasts one of the four delete actions. If the user is not logged in, FavTask opens
 * LoginActivity and records this button in waitingForLogin, and the receiver finishes the toggle
 * when a RECEIVER_ACTION broadcast with a true "success" extra arrives.
 */
package com.sylatro.android.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.sylatro.android.activities.LoginActivity;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4User;

import java.util.HashMap;

import org.videolan.vlc.R;

public class FavButton extends ImageButton {
	/**
	 * Used both as the login screen's "action" extra and as the receiver's filter, so the two
	 * always match.
	 */
	public static final String RECEIVER_ACTION = "con.mee4.android.views.FavButton.FavReceiver";
	private Context context = null;;
	private String uri = null;
	private int id = 0;
	private FavTask task = null;
	private boolean isFav = false;
	/** The button that opened the latest login screen; only it resumes on the login broadcast. */
	private static FavButton waitingForLogin = null;
	/**
	 * True means a click toggles the favourite; setData(map) sets it false for collection entries,
	 * which makes clicks open the remove dialog and forces the delete icon.
	 */
	private boolean togglesFav=true;
	private boolean receiverRegistered = false;
	/**
	 * Chooses which of the four delete actions the confirm dialog broadcasts.
	 */
	private  String where_collect="";
	public static final String NEWS_DELETE_COLLECT="com.news.delete";
	public static final String PHOTO_DELETE_COLLECT="com.photo.delete";
	public static final String VIDEO_DELETE_COLLECT="com.video.delete";
	public static final String AUDIO_DELETE_COLLECT= "com.audio.delete";
	public FavButton(Context context) {
		super(context);
		this.context = context;

		initView();
	}

	/**
	 * Undoes the receiver registration made in initView, which every constructor path reaches,
	 * or in onAttachedToWindow.
	 */
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (receiverRegistered) {
			context.unregisterReceiver(FavReceiver);
			receiverRegistered = false;
		}
		
	}

	/**
	 * Registers the receiver again after a detach; the flag prevents a second registration when
	 * initView has already registered.
	 */
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!receiverRegistered) {
			IntentFilter iff = new IntentFilter();
			iff.addAction(RECEIVER_ACTION);
			context.registerReceiver(FavReceiver, iff);
			receiverRegistered = true;
		}
	}

	public FavButton(Context context, M4Node item) {
		// this(context) runs initView, so the receiver and click listener exist before setData
		// starts the first check.
		this(context);

		this.context = context;
		setData(item.uri, item.id);
	}

	public FavButton(Context context, String uri, int id) {
		this(context);

		this.context = context;
		setData(uri, id);
	}

	public FavButton(Context context, AttributeSet attrs) {
		// The three-argument constructor runs initView, so this path registers the receiver too.
		this(context, attrs, 0);

		this.context = context;
	}

	public FavButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;

		initView();
	}

	private void initView() {
		setIcon();
		
		IntentFilter iff = new IntentFilter();
		iff.addAction(RECEIVER_ACTION);
		context.registerReceiver(FavReceiver, iff);
		receiverRegistered = true;
		setOnClickListener(favClick);
		
	}

	private void setIcon() {
		int icon = R.drawable.fav_icon;

		// Only a non-null uri with a positive id can show unfav_icon; with id 0 the icon stays
		// fav_icon whatever isFav holds.
		if (uri != null && id > 0) {
			if (isFav) {
				icon = R.drawable.unfav_icon;
			}
		}
       // Collection mode overrides both favourite icons.
       if(togglesFav==false)
    	   icon=R.drawable.fav_delete_button;
         System.out.println(togglesFav);
		setImageResource(icon);
	}

	public String getUri() {
		return uri;
	}

	/** The favourite's id; getId stays the view's own id, which layouts and lookups use. */
	public int getFavId() {
		return id;
	}

	public void setData(String uri, int id) {
		this.uri = uri;
		this.id = id;

		// The icon shows the earlier state until this background check finishes and onPostExecute
		// calls setIcon.
		new CheckFavTask().execute();
	}
	public void setData(HashMap<String, String> map) {
		uri = map.get("uri");
		// The map must hold "id" as a decimal integer and a "collect" key; otherwise parseInt or
		// equals throws.
		id = Integer.parseInt(map.get("id"));
		// Only the value "collection" switches to delete mode, and nothing here sets togglesFav
		// back to true.
		if (map.get("collect").equals("collection")) {
			togglesFav=false;
            where_collect=map.get("where");
		}
	    new CheckFavTask().execute();
	}

	private OnClickListener favClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(togglesFav)
			fav();
			else
			Createdialog();
		}
	};

	public void fav() {
		fav(true);
	}

	public void fav(boolean checkAgain) {
		// FavTask disables the button in onPreExecute, so this cancel mainly applies when fav is
		// called from code while a toggle is running.
		if (task != null) {
			task.cancel(true);
		}

		task = new FavTask();
		task.execute(checkAgain);
	}

	private class CheckFavTask extends AsyncTask<Void, Void, Void> {

		@Override
		public Void doInBackground(Void... params) {
			// isFav is written on the background thread and read by setIcon in onPostExecute on
			// the UI thread.
			isFav = M4User.isFaved(context.getApplicationContext(), uri, id);
			return null;
		}

		public void onPostExecute(Void result) {
			setIcon();
		}
	}
	private class FavTask extends AsyncTask<Boolean, Void, Void> {

		public void onPreExecute() {
			// Blocks repeat clicks until onPostExecute re-enables the button.
			FavButton.this.setEnabled(false);
		}

		@Override
		public Void doInBackground(Boolean... params) {
			// checkAgain is false only when the receiver resumes after login, which skips the
			// login check.
			if (params[0] && !M4User.isLogined(context.getApplicationContext())) {
				Intent intent = new Intent(context, LoginActivity.class);
				Bundle extra = new Bundle();
				extra.putString("action", RECEIVER_ACTION);
					
				intent.putExtras(extra);
				// context must be an Activity here, or the cast throws ClassCastException.
				waitingForLogin = FavButton.this;
				((Activity)context).startActivityForResult(intent,0);

			} else {
				// Reads the stored state again instead of trusting isFav, so the toggle follows
				// what M4User holds.
				if (M4User.isFaved(context.getApplicationContext(), uri, id)) {
					M4User.removeFav(context.getApplicationContext(), uri, id);

					isFav = false;
				} else {
					M4User.addFav(context.getApplicationContext(), uri, id);

					isFav = true;
				}
			}
			
			return null;
		}

		public void onPostExecute(Void result) {
			// In the login branch isFav is unchanged, so the icon redraws as it was.
			FavButton.this.setEnabled(true);
			setIcon();
		}
	}
	/**
	 * Resumes a favourite that was started before a successful login, without checking login again.
	 */
	BroadcastReceiver FavReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (waitingForLogin != FavButton.this || !intent.getBooleanExtra("success", false)) return;
			waitingForLogin = null;
			fav(false);
		}

	};
	public void Createdialog() 
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(context); 
		builder.setMessage("是否取消收藏");
		builder.setTitle("提示");
		builder.setPositiveButton("确认",new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent();
            System.out.println(where_collect);
            // If where_collect matches none of the four values, the intent is sent with no action.
            if("news".equals(where_collect))
            intent.setAction(NEWS_DELETE_COLLECT);
            if("photos".equals(where_collect))
            intent.setAction(PHOTO_DELETE_COLLECT);
            if("videos".equals(where_collect))
            intent.setAction(VIDEO_DELETE_COLLECT);
            if("audios".equals(where_collect))
             intent.setAction(AUDIO_DELETE_COLLECT);
            // The favourites screen removes the favourite this button shows.
            intent.putExtra("uri", uri);
            intent.putExtra("id", id);
            context.sendBroadcast(intent);
            dialog.dismiss();
			}
			
		});
		builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			
		});
		builder.create().show();
		
         
	} 

}
