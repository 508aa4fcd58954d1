package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's error.
 */
public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
