/*
 * Collects access records as JSON files in a per-package statistics directory on external storage
 * and periodically posts them to the server. increase() is static and writes one file per record,
 * named by a hash of the access time and device ID. Once the service has started, a daemon Timer
 * runs send() every five minutes. send() gathers every cached file into one JSON array and posts
 * it, deleting those files only when the request completes. onCreate must run before increase() so
 * that CACHE_DIR points at the statistics directory.
 */
package com.sylatro.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticalService extends Service {
	private Timer timer = null;
	/**
	 * Shared by the static increase() and the instance methods; onCreate() replaces the bare
	 * storage root set below with the package's statistics path.
	 */
	private static String CACHE_DIR = null;
	/**
	 * 1000 ms * 60 * 5 = 300000 ms, so five minutes, used both as the first delay and as the
	 * period.
	 */
	private static final long INTERVAL = 1000 * 60 * 5;
	static {
		CACHE_DIR = Environment.getExternalStorageDirectory().toString();
	}
	
	private TimerTask task = new TimerTask() {
		public void run() {
			send();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// The trailing "/" matters because increase() appends the session id directly to build the
		// file path.
		CACHE_DIR = Environment.getExternalStorageDirectory().toString() + "/" + getPackageName() + "/statistics/";
		File dir = new File(CACHE_DIR);
		if(!dir.exists()) {
			dir.mkdirs();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		if (timer == null) {
			// A daemon timer, created only on the first start, so repeated onStart calls do not
			// schedule the task twice; the first send happens one interval after the start.
			timer = new Timer(true);
			// schedule
			timer.schedule(task, INTERVAL, INTERVAL);
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		timer = null;
		// Calls send() once more, synchronously on the calling thread, so records cached since the
		// last tick get posted when the service stops.
		task.run();
	}

	public static final void increase(Context context, String uri, String sylatro_num) {
		try {
			// Seconds, not milliseconds; this value is both stored and hashed.
			long accessed_at = System.currentTimeMillis() / 1000;
			// session_id
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The MD5 input is the seconds value followed by the device ID, so two calls within
			// the same second on one device produce the same session id and file name.
			md.update((String.valueOf(accessed_at) + Util.getDeviceID(context)).getBytes());
			String session_id = bytesToHexString(md.digest());
			double[] location = Util.getLocation(context);
			JSONObject info = new JSONObject();
			info.put("ip", Util.getIp(context));
			info.put("uri", uri);
			info.put("latitude", location[0]);
			info.put("longitude", location[1]);
			info.put("sylatro_num", sylatro_num);
			info.put("session_id", session_id);
			info.put("accessed_at", accessed_at);
			// store it
			File file = new File(CACHE_DIR + session_id);
			// When a file for this session id already exists, the new record is dropped rather
			// than overwriting it.
			if(!file.exists()){
				OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file));
				osw.write(info.toString());				
				osw.flush();
				osw.close();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			Log.d("Max-StatisticalService", e.toString());
		}
	}
	
	/**
	 * Turns each byte into two lowercase hex digits, so a 16-byte MD5 digest gives 32 characters.
	 */
	private static String bytesToHexString(byte[] src){   
	    StringBuilder stringBuilder = new StringBuilder();   
	
	    for (int i = 0; i < src.length; i++) {   
	        int v = src[i] & 0xFF;   
	        String hv = Integer.toHexString(v);   
	        // Pads single-digit values: byte 10 gives "a" and becomes "0a"; byte -1 masks to 255
	        // and gives "ff".
	        if (hv.length() < 2) {   
	            stringBuilder.append(0);   
	        }   
	        stringBuilder.append(hv);   
	    }   
	    return stringBuilder.toString();   
	} 
	
	private void send() {
		File dir = new File(CACHE_DIR);
		if(dir.exists()) {
			JSONArray accessinfo = new JSONArray();
			// This array is the snapshot that onComplete deletes, so files written after this
			// listing stay for the next run.
			File[] files = dir.listFiles();			
			for(File file : files) {
				StringBuilder text = new StringBuilder();
				try{
					FileInputStream fis = new FileInputStream(file);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					String line;
		        	while((line = br.readLine()) != null) {
		        		text.append(line);
		        	}
		        }
		        catch(Exception e){
		        	// A file that cannot be read is skipped and is not added to the array, though
		        	// onComplete still deletes it.
		        	continue;
		        }
		        JSONObject info = Util.toJSON(text.toString());
				if(info != null) accessinfo.put(info);
			}
			HashMap<String, String> params = new HashMap<String, String>();
			// With no valid records this posts "[]".
			params.put("accessinfo", accessinfo.toString());
			ApiLoader.post(this, "/v2/services/checkin", null, params, new Http.HttpListener() {
				
				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {}
				
				@Override
				public void onProgress(long time, HttpRequestBase request,
						HttpResponse response) {}
				
				@Override
				public void onError(Http.ErrorCode code, Exception e) {}
				
				// Deletes the snapshot on any completion, whatever the status code; onError and
				// onTimeout leave the files in place for the next tick.
				@Override
				public void onComplete(int statueCode, byte[] bytes, HttpResponse response) {
					// after sending, clear the cache
					for(File file : files) file.delete();
				}
			});
		}
	}
}
