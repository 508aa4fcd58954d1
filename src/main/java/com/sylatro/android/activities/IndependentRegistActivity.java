/*
 * Shows a sign-up form (screen name, email, password) under the app icon and name, and on a button
 * tap runs RegisterTask, which posts the three fields to the account registration endpoint over
 * HTTPS. The request listener records the outcome in the task's own fields, and onDone reads them.
 * On success the reply has been stored through M4User and the screen is replaced by
 * IndependentWaittingActivity. On failure the server's per-field messages are shown on the
 * matching inputs, with the progress dialog from onCreate visible between onPreDo and onDone.
 */
package com.sylatro.android.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.models.M4User;
import com.sylatro.android.views.AsyncImageView;

import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;
import org.videolan.vlc.R;

public class IndependentRegistActivity extends Base {
	private TextView name = null;
	private Button regist = null;
	private EditText email = null;
	private EditText screenName = null;
	private EditText password = null;
	private AsyncImageView icon = null;
	
	private ProgressDialog progress = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Header pieces from Base are hidden and the navigation bar's parent is collapsed, so the
		// form fills the screen; only header_left is given an image.
		sub_header.setVisibility(View.GONE);
		header_background.setVisibility(View.GONE);
		header_left.setImageResource(R.drawable.manage_back);
		
    	((View)navigation.getParent()).setVisibility(View.GONE);
		
		background.setBackgroundColor(Color.rgb(245, 245, 245));
		
		setSectionView(R.layout.independent_regist);
		
		// Each view's layout width and height are passed through Util.dipToPx and
		// Util.heightDipToPx respectively and written back, so the two dimensions are scaled by
		// separate helpers; the same steps repeat for every view below.
		icon = (AsyncImageView) findViewById(R.id.icon);
		RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) icon.getLayoutParams();
		iconLp.width = Util.dipToPx(this, iconLp.width);
		iconLp.height = Util.heightDipToPx(this, iconLp.height);
		icon.setLayoutParams(iconLp);
		
		icon.setImageRounded();
		
		icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));
		
		name = (TextView) findViewById(R.id.name);
		RelativeLayout.LayoutParams nameLp = (RelativeLayout.LayoutParams) name.getLayoutParams();
		nameLp.width = Util.dipToPx(this, nameLp.width);
		nameLp.height = Util.heightDipToPx(this, nameLp.height);
		name.setLayoutParams(nameLp);
		
		name.setText(getString(R.string.app_name));
		
		screenName = (EditText) findViewById(R.id.screen_name);
		RelativeLayout.LayoutParams screenNameLp = (RelativeLayout.LayoutParams) screenName.getLayoutParams();
		screenNameLp.width = Util.dipToPx(this, screenNameLp.width);
		screenNameLp.height = Util.heightDipToPx(this, screenNameLp.height);
		screenName.setLayoutParams(screenNameLp);
		
		email = (EditText) findViewById(R.id.email);
		RelativeLayout.LayoutParams emailLp = (RelativeLayout.LayoutParams) email.getLayoutParams();
		emailLp.width = Util.dipToPx(this, emailLp.width);
		emailLp.height = Util.heightDipToPx(this, emailLp.height);
		email.setLayoutParams(emailLp);
		
		password = (EditText) findViewById(R.id.password);
		RelativeLayout.LayoutParams passwordLp = (RelativeLayout.LayoutParams) password.getLayoutParams();
		passwordLp.width = Util.dipToPx(this, passwordLp.width);
		passwordLp.height = Util.heightDipToPx(this, passwordLp.height);
		password.setLayoutParams(passwordLp);
		
		regist = (Button) findViewById(R.id.regist_btn);
		RelativeLayout.LayoutParams registLp = (RelativeLayout.LayoutParams) regist.getLayoutParams();
		registLp.width = Util.dipToPx(this, registLp.width);
		registLp.height = Util.heightDipToPx(this, registLp.height);
		regist.setLayoutParams(registLp);
		
		regist.setOnClickListener(onRegistClick);
		
		// Built once and reused by every RegisterTask; it is not cancelable, so only the dismiss()
		// in onDone closes it.
		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.independent_regist_sending));
		progress.setCancelable(false);
	}
	/**
	 * Each tap starts a fresh RegisterTask, so its result fields start out false or null on every
	 * attempt.
	 */
	private View.OnClickListener onRegistClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			new RegisterTask().execute();
		}
	};
	private class RegisterTask extends AsyncTask {
		/**
		 * Set to true when onError or onTimeout fires, so onDone keeps the user on this screen
		 * instead of treating the attempt as a success.
		 */
		private boolean error = false;
		/**
		 * Parsed reply; on success the whole object is handed to M4User.setData.
		 */
		private JSONObject data = null;
		/**
		 * Per-field messages from the reply's data object; they stay null when the request fails
		 * without a reply, and passing null to setError clears a field's error mark.
		 */
		private String emailError = null;
		private String screenNameError = null;
		private String passwordError = null;
		@Override
		public void onPreDo() {
			progress.show();
		}
		@Override
		public void doTask() {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("email", email.getText().toString());
			params.put("screen_name", screenName.getText().toString());
			params.put("login_password", password.getText().toString());
			// The keys sent (email, screen_name, login_password) match the *_error keys read back
			// from the reply's data object. onDone decides from the fields set in these callbacks,
			// so they must have run by the time onDone is called.
			ApiLoader.httpsPost(getApplicationContext(), "/v2/services/accounts/register", null, params, new Http.HttpListener(){
				@Override
				public void onComplete(int statueCode, byte[] content, HttpResponse response) {
					data = Util.toJSON(new String(content));
					// A reply with no error key counts as success, because the default passed here
					// is false.
					error = Util.jsonGetBoolean(data, "error", false);
					if(error) {
						emailError = Util.jsonGetString(Util.jsonGetObject(data, "data"), "email_error", null);
						screenNameError = Util.jsonGetString(Util.jsonGetObject(data, "data"), "screen_name_error", null);
						passwordError = Util.jsonGetString(Util.jsonGetObject(data, "data"), "login_password_error", null);
					}else {
						M4User.setData(getApplicationContext(), data);
					}
				}
				@Override
				public void onError(Http.ErrorCode errorCode, Exception exception) {
					error = true;
				}
				@Override
				public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
				}
				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
					error = true;
				}
			});
		}
		@Override
		public void onDone() {
			progress.dismiss();
			// All three fields are updated on failure, so a field the server did not flag gets
			// null and loses any message left from an earlier attempt.
			if(error) {
				email.setError(emailError);
				screenName.setError(screenNameError);
				password.setError(passwordError);
			}else {
				// This screen is finished after starting the waiting screen, so going back does
				// not return to the form.
				Intent i = new Intent(getApplicationContext(), IndependentWaittingActivity.class);
				startActivity(i);
				finish();
			}
		}
	}
}
