/*
 * Sends a text status, optionally with an image, to one or more share channels and relays the
 * outcome to a listener, tagged with the channel. The array overloads call the single-channel form
 * once per entry, and the text-only form passes a null image. Only SINA_WEIBO is acted on: it
 * posts through SinaAPI when the Weibo instance holds an access token.
 */
package com.sylatro.android.framework.weibo;

import android.content.Context;
import android.graphics.Bitmap;

import com.weibo.sdk.android.Weibo;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;
import org.videolan.vlc.R;

public class ShareManager {
	public static final int SINA_WEIBO   = 0;
	public static final int TENCENT_WEIBO  = 1;
	public static final int FRIENDS  = 2;
	public static final int WEIXIN   = 3;
	
	public static void share (
			Context context, String content,
			final ShareListener listener,
			final int channels[]) {
		for (int i = 0; i < channels.length; i++) {
			share(context, content, listener, channels[i]);
		}
	}
	
	public static void share (
			Context context, String content, Bitmap image,
			final ShareListener listener,
			final int channels[]) {
		for (int i = 0; i < channels.length; i++) {
			share(context, content, image, listener, channels[i]);
		}
	}
	
	public static void share (
			Context context, String content,
			final ShareListener listener,
			final int channel) {
		share(context, content, null, listener, channel);
	}
	
	public static void share (
			Context context, String content, Bitmap image,
			final ShareListener listener,
			final int channel) {
		switch (channel) {
		case SINA_WEIBO: {
			Weibo sinaWeibo = Weibo.getInstance("YOUR_SINA_APP_KEY", context.getString(R.string.sina_redirect));
			String api = "statuses/update.json";
			// An image switches the call to the upload endpoint; the image itself is handed to
			// SinaAPI.post below.
			if (image != null) {
				api = "statuses/upload.json";
			}

			// Without an instance or an access token nothing is posted and the listener gets no
			// callback.
			if (sinaWeibo != null && sinaWeibo.accessToken != null) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("source", "YOUR_SINA_APP_KEY");
				params.put("access_token", sinaWeibo.accessToken.getToken());
				params.put("status", URLEncoder.encode(content));
				
				// Each SinaAPI callback is forwarded with the channel, so one listener can serve
				// several channels; a null listener drops the result.
				SinaAPI.post (context, api, params, new SinaAPI.SinaAPIListener() {
					@Override
					public void onException(String msg) {
						if (listener != null) {
							listener.onException(channel, msg);
						}
					}
					@Override
					public void onError(int code) {
						if (listener != null) {
							listener.onError(channel, code);
						}
					}
					@Override
					public void onCompelete(JSONObject data) {
						if (listener != null) {
							listener.onSuccess(channel, data);
						}
					}
				}, image);
			}
			break;
		}
		// Other channel values, including TENCENT_WEIBO, FRIENDS and WEIXIN, send nothing and call
		// no listener method.
		default: {
			
		}
		}
	}
	
	public interface ShareListener {
		public void	onSuccess(int channel, JSONObject data);
		public void	onError(int channel, int errorCode);
		public void	onException(int channel, String msg);
	}
}
