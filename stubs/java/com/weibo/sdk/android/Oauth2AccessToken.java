package com.weibo.sdk.android;

/**
 * Stand-in for the Sina Weibo SDK's OAuth 2 token: the token and its expiry.
 */
public class Oauth2AccessToken {
	private String token = null;
	private long expiresTime = 0;

	public Oauth2AccessToken(String token, String expiresIn) {
		this.token = token;
		try {
			expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		} catch (Exception e) {
			expiresTime = 0;
		}
	}

	public boolean isSessionValid() {
		return token != null && token.length() > 0 && System.currentTimeMillis() < expiresTime;
	}

	public String getToken() {
		return token;
	}

	/**
	 * Ignored here; the SDK's token keeps it.
	 */
	public void setRefreshToken(String refreshToken) {
	}
}
