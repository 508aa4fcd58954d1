package com.sylatro.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sylatro.android.framework.page.Base;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.AsyncImageView;

import org.videolan.vlc.R;

/**
 * Login screen of a private nest: logs in with the nest's own account or with Sina Weibo through
 * LoginActivity, or opens registration. Once logged in, a member goes on to the nest's home through
 * the splash, which loads its boards, and anybody else to the screen that waits for membership.
 */
public class IndependentLoginActivity extends Base {
	/**
	 * The request code that ties the LoginActivity result to onActivityResult.
	 */
	private static final int LOGIN = 1;

	private EditText account = null;
	private EditText password = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		header.setVisibility(View.GONE);
		sub_header.setVisibility(View.GONE);
		header_background.setVisibility(View.GONE);
		((View) navigation.getParent()).setVisibility(View.GONE);
		background.setBackgroundColor(Color.rgb(245, 245, 245));

		setSectionView(R.layout.independent_login);

		AsyncImageView icon = (AsyncImageView) findViewById(R.id.icon);
		icon.setImageRounded();
		icon.setImageDrawable(getResources().getDrawable(R.drawable.icon));

		account = (EditText) findViewById(R.id.email);
		password = (EditText) findViewById(R.id.password);

		findViewById(R.id.login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// LoginActivity reads the login_type extra: "sylatro" for the nest's own account,
				// "sina" for Sina Weibo.
				login("sylatro");
			}
		});
		findViewById(R.id.sina_login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login("sina");
			}
		});
		findViewById(R.id.regist_link).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IndependentLoginActivity.this, IndependentRegistActivity.class));
			}
		});
	}

	private void login(String type) {
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("login_type", type);
		// The fields are passed as typed, empty ones included.
		i.putExtra("account", account.getText().toString());
		i.putExtra("password", password.getText().toString());
		startActivityForResult(i, LOGIN);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed login leaves this screen open for another try.
		if (requestCode != LOGIN || resultCode != Activity.RESULT_OK) return;
		// LoginActivity has loaded the nest again for the logged-in user.
		startActivity(new Intent(this, M4App.isCanRead() ? LoadingActivity.class : IndependentWaittingActivity.class)
				.putExtra("sylatro_num", M4App.sylatro_num));
		// Finished so that Back from the next screen does not return to the login.
		finish();
	}
}
