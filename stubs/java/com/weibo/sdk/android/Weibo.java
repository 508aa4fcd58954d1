package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's entry point (sign-in is not rebuilt): one instance holding the
 * app's Weibo session, if any.
 */
public class Weibo {
	private static Weibo instance = null;

	public static String redirecturl = null;

	public Oauth2AccessToken accessToken = null;

	/**
	 * App key ignored here.
	 */
	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) instance = new Weibo();
		redirecturl = redirectUrl;
		return instance;
	}
}
