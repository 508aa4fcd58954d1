package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's sign-in dialog error.
 */
public class WeiboDialogError extends Throwable {
	public WeiboDialogError(String message) {
		super(message);
	}
}
