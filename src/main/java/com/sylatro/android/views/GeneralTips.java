/*
 * Shows short toast messages through one shared Toast held by a singleton that the first
 * getInstance call creates. Every show method first cancels the current toast when isShowing is
 * set, lastTime is positive and the time elapsed since lastTime is below toast.getDuration(). It
 * then sets duration, gravity and a view, records lastTime and shows the toast. showLoading,
 * showError and showMessage inflate their own layouts, while showTips takes a view from the
 * caller. hide cancels the toast and clears the flag.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.videolan.vlc.R;

public class GeneralTips {	
	private Toast toast			= null;
	private Context context		= null;
	/**
	 * Created on the first getInstance call; contexts passed in later calls are ignored.
	 */
	private static GeneralTips	INSTANCE			= null;
	/**
	 * Static, so the cancel check sees the state left by any earlier show call.
	 */
	private static boolean		isShowing			= false;
	private static long			lastTime			= -1;
	
	private GeneralTips(Context context) {
		// toast is always null in a fresh instance, so this branch always runs.
		if (toast == null) {
			// The application context is kept so the singleton does not hold on to an Activity.
			this.context = context.getApplicationContext();
			toast = new Toast(this.context);
		}
	}
	
	public static GeneralTips getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new GeneralTips(context);
		}
		
		return INSTANCE;
	}
	
	public void showLoading(String msg, int duration) {
		if (isShowing && lastTime > 0 && (System.currentTimeMillis() - lastTime < toast.getDuration())) {
			toast.cancel();
		}
		
		toast.setDuration(duration);
		toast.setGravity(Gravity.RIGHT | Gravity.BOTTOM, 0, 0);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; the layout must contain a TextView with id text, or setText
		// throws.
		View v = inflater.inflate(R.layout.tips_style_little, null);
		TextView styletext = (TextView) v.findViewById(R.id.text);
		styletext.setText(msg);
		toast.setView(v);
		
		lastTime = System.currentTimeMillis();
		toast.show();
		isShowing = true;
	}
	
	public void showError(String msg, int duration) {
		if (isShowing && lastTime > 0 && (System.currentTimeMillis() - lastTime < toast.getDuration())) {
			toast.cancel();
		}
		
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// tips_style must contain styleimage and styletext; the error icon goes on as the image's
		// background.
		View v = inflater.inflate(R.layout.tips_style, null);
		android.widget.ImageView styleimage = (android.widget.ImageView) v.findViewById(R.id.styleimage);
		styleimage.setBackgroundResource(R.drawable.tips_error);
		TextView styletext = (TextView) v.findViewById(R.id.styletext);
		styletext.setText(msg);
		toast.setView(v);
		
		lastTime = System.currentTimeMillis();
		toast.show();
		isShowing = true;
	}
	
	public void showMessage(String msg, int duration) {
		if (isShowing && lastTime > 0 && (System.currentTimeMillis() - lastTime < toast.getDuration())) {
			toast.cancel();
		}
		
		toast.setDuration(duration);
		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.tips_style, null);
		android.widget.ImageView styleimage = (android.widget.ImageView) v.findViewById(R.id.styleimage);
		// Same layout as showError, with the success icon instead.
		styleimage.setBackgroundResource(R.drawable.tips_succeed);
		TextView styletext = (TextView) v.findViewById(R.id.styletext);
		styletext.setText(msg);
		toast.setView(v);
		
		lastTime = System.currentTimeMillis();
		toast.show();
		isShowing = true;
	}
	
	public void showTips(View view, String msg, int gravity, int duration) {
		if (isShowing && lastTime > 0 && (System.currentTimeMillis() - lastTime < toast.getDuration())) {
			toast.cancel();
		}
		
		toast.setDuration(duration);
		toast.setGravity(gravity, 0, 0);
		// A null view keeps whichever view the previous show call set.
		if (view != null)
			toast.setView(view);
		
		lastTime = System.currentTimeMillis();
		toast.show();
		isShowing = true;
	}
	
	public void hide() {
		toast.cancel();
		
		// Only hide clears isShowing; the show methods never reset it.
		isShowing = false;
	}
}
