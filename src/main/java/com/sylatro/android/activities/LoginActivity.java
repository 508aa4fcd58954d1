/*
 * Shows a single centered text view while one login runs, then ends through finishLogin. That
 * method sets the activity result and, when an action extra was given, broadcasts the same intent.
 * The sylatro path posts the account and password, stores the returned user data, fetches /v2/me
 * counts and re-checks the nest. The Weibo path authorizes through SSO, with onActivityResult
 * forwarding to the handler. AuthDialogListener stores the UID and token, getUserinfo fetches the
 * Weibo profile, and WeiboConnectTask posts it to the accounts connect endpoint and stores the
 * result like the sylatro path.
 */
package com.sylatro.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.sso.SsoHandler;
import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.weibo.SinaAPI;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;
import com.sylatro.android.views.GeneralTips;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;
import org.videolan.vlc.R;

/**
 * Runs a sylatro or Sina Weibo login chosen by the login_type extra, then finishes with RESULT_OK or
 * RESULT_CANCELED. Without a sylatro login_type (pages that need a login start it so) it signs in
 * with Sina Weibo.
 */
public class LoginActivity extends Activity {
	
	private static final String TAG = "Max-LoginActivity";
	
	/**
	 * A non-empty action is copied into the result intent, and finishLogin then broadcasts that
	 * intent as well.
	 */
	private String action  = "";
	private String weibo_redirect = "";
	
	/**
	 * Result intent shared by all paths; the action and success flag are added to it over time.
	 */
	private Intent result = new Intent();
	
	private Weibo weibo = null;
	private SsoHandler sso = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		action = this.getIntent().getStringExtra("action");
		
		if (action != null && action.length() > 0) {
			result.putExtra("action", action);
			result.setAction(action);
		}
		
		String login_type = this.getIntent().getStringExtra("login_type");
		
		TextView tx = new TextView(this);
		tx.setTextColor(Color.WHITE);
		tx.setGravity(Gravity.CENTER);
		tx.setText(this.getString(R.string.sylatro_login_text));
		tx.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
		tx.setPadding(Util.dipToPx(this, 80), Util.dipToPx(this, 40),
				Util.dipToPx(this, 80),
				Util.dipToPx(this, 40));
		this.setContentView(tx);
		
		// Any other value, including a missing extra, takes the Weibo path.
		if ("sylatro".equals(login_type)) {
			sylatroLogin();
			
		} else {
			weiboLogin();
			
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}
	
	// 微窝登录
	public void sylatroLogin() {
		String login_name = this.getIntent().getStringExtra("account");
		String login_password = this.getIntent().getStringExtra("password");
		
		// The extras may be null if the caller omitted them; they are sent as given.
		new SylatroLoginTask().execute(login_name, login_password);
	}
	
	// 微博登录
	public void weiboLogin() {
		weibo_redirect = getString(R.string.sina_redirect);
		
		weibo = Weibo.getInstance("YOUR_SINA_APP_KEY", weibo_redirect);
		
		sso = new SsoHandler(this, weibo);
		
		// The authorization outcome reaches AuthDialogListener, possibly after a round trip
		// through onActivityResult.
		sso.authorize(new AuthDialogListener());
	}
	
	/**
	 * Requires weibo.accessToken and the stored Weibo UID set by AuthDialogListener.onComplete. An
	 * error or exception ends the login as failed, and a profile JSON is handed on to
	 * WeiboConnectTask.
	 */
	private void getUserinfo() {
		HashMap<String, String> paras = new HashMap<String, String>();
		
		paras.put("source", "YOUR_SINA_APP_KEY");
		paras.put("access_token", weibo.accessToken.getToken());
		paras.put("uid", "" + M4User.getWeiboUID());
		
		SinaAPI.get("users/show.json", paras,
				new SinaAPI.SinaAPIListener() {

					@Override
					public void onException(String exception) {
						finishLogin(false);
					}

					@Override
					public void onError(int errorCode) {
						finishLogin(false);
					}

					@Override
					public void onCompelete(JSONObject json) {
						new WeiboConnectTask().execute(json);
					}
					
				});
	}
	
	// 微博授权认证成功，返回
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The SSO handler exists only after weiboLogin, so results reaching a sylatro login are
		// ignored.
		if(sso != null){
			sso.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * The success flag always goes into the result intent, but the intent is attached to the
	 * activity result only on success. A cancelled caller therefore receives no extras, while a
	 * broadcast carries the flag either way.
	 */
	private void finishLogin(boolean success) {
		result.putExtra("success", success);
		if (success) {
			setResult(Activity.RESULT_OK, result);
			
		} else {
			setResult(Activity.RESULT_CANCELED);
			
		}
		
		if (action != null && action.length() > 0) {
			sendBroadcast(result);
			
		}
		
		finish();
	}
	
	private class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// A missing or non-numeric uid makes parseLong throw before any token is stored.
			M4User.setWeiboUID(Long.parseLong(values.getString("uid")));
			
			// The token on the Weibo instance is replaced by the newly authorized one, with its
			// refresh token.
			weibo.accessToken = new Oauth2AccessToken(
					values.getString("access_token"),
					values.getString("expires_in"));
			weibo.accessToken.setRefreshToken(values.getString("refresh_token"));

			// An invalid or expired session drops the token and ends the login as failed.
			if (weibo.accessToken != null && weibo.accessToken.isSessionValid()) {
				getUserinfo();
				
			} else {
				weibo.accessToken = null;
				finishLogin(false);
				
			}
		}

		@Override
		public void onError(WeiboDialogError e) {
			finishLogin(false);
			
		}

		@Override
		public void onCancel() {
			// Unlike the other outcomes, a cancel skips finishLogin, so it sends no broadcast and
			// no success extra.
			LoginActivity.this.setResult(Activity.RESULT_CANCELED);
			LoginActivity.this.finish();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			finishLogin(false);
			
		}
		
	}
	
	// 微博用户同步账户信息userinfo
	private class WeiboConnectTask extends AsyncTask {
		/**
		 * Becomes true only when the connect response contains an access_token.
		 */
		private boolean success = false;
		
		/**
		 * Holds the Weibo profile JSON; inside this class it hides the activity's result intent.
		 */
		private JSONObject result = null;
		
		public void execute(JSONObject result) {
			this.result = result;
			this.execute();
		}
		
		@Override
		public void doTask() {
			HashMap<String, String> params = new HashMap<String, String>();
			// The service marks this connect call as a Weibo account.
			params.put("service", M4User.WEIBO_CODE);
			params.put("service_token", weibo.accessToken.getToken());// access_token
			// Each profile field falls back to an empty string when missing from the Weibo JSON.
			params.put("member_id", Util.jsonGetString(result, "idstr", ""));// 微博用户UID
			params.put("avatar", Util.jsonGetString(result, "avatar_large", ""));//头像
			params.put("screen_name", Util.jsonGetString(result, "screen_name", ""));//名称
			
			ApiLoader.httpsPost(LoginActivity.this
					.getApplicationContext(),
					"/v2/services/accounts/connect", null, params,
					new Http.HttpListener() {

						@Override
						public void onError(Http.ErrorCode code, Exception e) {

						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {

						}

						@Override
						public void onProgress(long time,
								HttpRequestBase request, HttpResponse response) {

						}

						@Override
						public void onComplete(int code, byte[] result,
								HttpResponse response) {
							// The body is decoded with the platform default charset before
							// parsing.
							JSONObject json_data = Util.toJSON(new String(
									result));
							String access_token = Util.jsonGetString(json_data,
									"access_token", null);

							if (access_token != null) {
								success = true;
								M4User.setData(LoginActivity.this, json_data);
							}
						}
					});
			
			// The counts request is made whatever the connect outcome; counts are stored only when
			// the body parses as JSON.
			ApiLoader.get(LoginActivity.this.getApplicationContext(),
					"/v2/me", null, new Http.HttpListener() {

						@Override
						public void onError(Http.ErrorCode code, Exception e) {

						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {

						}

						@Override
						public void onProgress(long time,
								HttpRequestBase request, HttpResponse response) {

						}

						@Override
						public void onComplete(int code, byte[] result,
								HttpResponse response) {
							JSONObject json_data = Util.toJSON(new String(
									result));
							if (json_data != null) {
								M4User.setCounts(LoginActivity.this, json_data);
							}
						}
					});
			
			// The current nest is re-checked only after a successful connect.
			if (success) {
				M4App.exists(LoginActivity.this.getApplicationContext(),
						M4App.sylatro_num);
			}
		}
		
		@Override
		public void onDone() {
			finishLogin(success);
		}
	}

	// 执行微窝登录
	private class SylatroLoginTask extends AsyncTask {
		/**
		 * Login response kept for the error message in onDone; it stays null if no response
		 * arrived.
		 */
		private JSONObject data = null;
		/**
		 * Set by an HTTP error, a timeout, or a true "error" field in the response.
		 */
		private boolean hasError = false;

		private String login_name = null;
		private String login_password = null;

		public void execute(String login_name, String login_password) {
			this.login_name = login_name;
			this.login_password = login_password;
			this.execute();
		}

		@Override
		public void doTask() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("login_name", login_name);
			params.put("login_password", login_password);

			ApiLoader.httpsPost(LoginActivity.this,
					"/v2/services/accounts/login", null, params,
					new Http.HttpListener() {

						@Override
						public void onError(Http.ErrorCode code, Exception e) {
							hasError = true;

						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {
							hasError = true;

						}

						@Override
						public void onProgress(long time,
								HttpRequestBase request, HttpResponse response) {

						}

						@Override
						public void onComplete(int code, byte[] result,
								HttpResponse response) {
							data = Util.toJSON(new String(result));

							// A response without an "error" field counts as success.
							hasError = Util.jsonGetBoolean(data, "error", false);

							if (!hasError) {
								M4User.setData(LoginActivity.this, data);
							}
						}
					});

			ApiLoader.get(LoginActivity.this.getApplicationContext(),
					"/v2/me", null, new Http.HttpListener() {

						@Override
						public void onError(Http.ErrorCode code, Exception e) {

						}

						@Override
						public void onTimeout(int timeout,
								HttpRequestBase request) {

						}

						@Override
						public void onProgress(long time,
								HttpRequestBase request, HttpResponse response) {

						}

						@Override
						public void onComplete(int code, byte[] result,
								HttpResponse response) {
							JSONObject json_data = Util.toJSON(new String(
									result));
							if (json_data != null) {
								M4User.setCounts(LoginActivity.this, json_data);
							}
						}
					});

			if (!hasError) {
				M4App.exists(LoginActivity.this.getApplicationContext(),
						M4App.sylatro_num);
			}
		}

		@Override
		public void onDone() {
			if (hasError) {

				// Shows data.login_error for 2000 ms, or an empty message when the field is
				// absent.
				GeneralTips.getInstance(LoginActivity.this).showError(
						Util.jsonGetString(Util.jsonGetObject(data, "data"),
								"login_error", ""), 2000);
			}

			finishLogin(!hasError);
		}
	}
}
