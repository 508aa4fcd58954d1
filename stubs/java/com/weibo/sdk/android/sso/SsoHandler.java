package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * Stand-in for the Sina Weibo SDK's single sign-on (sign-in is not rebuilt). No account is signed
 * in unless a test's own call sets {@link #account} (keys uid, access_token, expires_in,
 * refresh_token); without one every sign-in is cancelled.
 */
public class SsoHandler {
	public static Bundle account = null;


	public SsoHandler(Activity activity, Weibo weibo) {
	}

	public void authorize(WeiboAuthListener listener) {
		if (account == null) {
			listener.onCancel();
		} else {
			listener.onComplete(new Bundle(account));
		}
	}

	/**
	 * Ignored here; the SDK ends sign-in from it.
	 */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
