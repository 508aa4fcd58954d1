/*
 * Loads the image URLs passed in a start intent and shows an ongoing progress notification while
 * they load. onCreate builds the notification once. Each onStart resets the counters, reads the
 * "sylatro_num" and "photos" extras and requests every photo through ImageLoader; each completed
 * load raises rate and refreshes the notification. The static batch counter tags each start, so
 * callbacks from an earlier start are ignored once reset has increased it. All counters are static
 * and shared by every start.
 */
package com.sylatro.android.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;

import java.util.ArrayList;

import org.videolan.vlc.R;

/**
 * All state is static, so getSylatroNum and isSameWo can be queried without binding to the service.
 */
public class DownLoadStyleService extends Service {

	private static final int notification_id = 100012306;
	private static Notification notification = null;
	private static NotificationManager manager = null;

	private static int total = 0;
	private static int rate = 0;
	/**
	 * Raised by every reset; callbacks compare it with the value captured when their start began.
	 */
	private static int batch = 0;

	private static String sylatro_num = null;
	private static ArrayList<String> downloadPhotos = new ArrayList<String>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		rate = 0;
		sylatro_num = null;
		manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.icon,"样式下载...", System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
		// The notification cannot be cleared by the user; only hideNotification removes it.
		notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
	}

	@Override
	public void onStart(Intent intent, int startID) {
		super.onStart(intent, startID);

		// Cancels the previous run's notification and, by raising batch, makes that run's pending
		// callbacks return early.
		reset();

		if(intent != null){
			sylatro_num = intent.getStringExtra("sylatro_num");
			downloadPhotos = intent.getStringArrayListExtra("photos");
		}

		rate = 0;
		total = 0;
		if(downloadPhotos != null)
			total = downloadPhotos.size();
		// Example: batch is 4, reset above makes it 5, and these callbacks capture 5; a new start
		// raises it to 6, so any later callback from this run returns early.
		final int current = batch;
		// With no photos, total and rate are both 0, so the notification is posted and cancelled
		// at once.
		updateNotification();
		for(int i = 0; i < total; i++){
			ImageLoader.get(downloadPhotos.get(i), null, Util.getScreenWidth(this), Util.getScreenHeight(this), new ImageLoader.OnLoadListener(){
				@Override
				public void onLoaded(BitmapDrawable b) {
					if(current != batch)
						return;
					rate++;
					updateNotification();
					// After the last load the notification is already hidden by
					// updateNotification; reset also raises batch and zeroes the counters.
					if(rate == total){
						reset();
					}
				}

			});
		}
		// Empties the list after every URL has been handed to ImageLoader; the callbacks only use
		// rate and total.
		if(downloadPhotos != null)
			downloadPhotos.clear();
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		reset();
	}

	private void reset(){
		hideNotification();
		DownLoadStyleService.batch++;
		DownLoadStyleService.rate = 0;
		DownLoadStyleService.total = 0;
		if(DownLoadStyleService.downloadPhotos != null)
			DownLoadStyleService.downloadPhotos.clear();
	}

	public static String getSylatroNum(){
		return DownLoadStyleService.sylatro_num;
	}

	/**
	 * Returns false when no number has been recorded, otherwise compares the given value with the
	 * stored number.
	 */
	public static boolean isSameWo(String wo){
		if(DownLoadStyleService.sylatro_num == null)
			return false;
		else{
			return DownLoadStyleService.sylatro_num.equals(wo);
		}
	}

	private void updateNotification() {
		// total is the bar's maximum and rate its progress, so 3 of 8 loads shows "3/8".
		notification.contentView.setProgressBar(R.id.downProgressBar, total, rate, false);
		notification.contentView.setTextViewText(R.id.downText,"正在下载样式 : " + rate + "/" + total);

		Intent notificationIntent = new Intent(this, DownLoadStyleService.class);
		// Tapping the notification sends this service a start intent with no extras, which goes
		// through onStart again.
		notification.contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
		manager.notify(notification_id, notification);
		if(rate == total){
			hideNotification();
		}
	}

	private void hideNotification(){
		if(manager != null)
			manager.cancel(notification_id);
	}
}
