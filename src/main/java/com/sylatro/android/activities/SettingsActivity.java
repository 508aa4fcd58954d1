/*
 * Builds a settings screen on top of the Base page. Its rows open the store page, send feedback
 * mail, clear cached data, check for updates, log out, switch between the production and test
 * servers, and set an HTTP proxy. Nearly all wiring happens in onCreate, where each row gets its
 * own listener. Background work runs in AsyncTask subclasses, whose onPreDo, doTask and onDone
 * steps keep UI changes apart from the blocking work. A Shaker and a ten-second daemon Timer share
 * readyShowDev and shakeCount to reveal a hidden developer panel showing the access token and
 * device ID. onPause pauses the Shaker and cancels a running logout.
 */
package com.sylatro.android.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.sensors.Shaker;
import com.sylatro.android.libs.bases.Model;
import com.sylatro.android.models.M4User;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.videolan.vlc.R;

public class SettingsActivity extends Base {
	private TextView version_code = null;
	private AlertDialog dialog = null;
	private RelativeLayout version = null;
	private EditText proxy_host = null;
	private EditText proxy_port = null;
	private RelativeLayout mFeedBack = null;
	private ToggleButton mLocalLogToggle = null;
	private ToggleButton mRAMToggle = null;
	private ToggleButton mOnlineToggle = null;
	/**
	 * Starts true and is set false by the Timer ten seconds after onCreate; the shake listener,
	 * the options menu and its item handler all check it, so the developer panel can only be
	 * opened inside that window.
	 */
	private boolean readyShowDev = true;
	private Shaker shaker = null;
	/**
	 * Counts shakes up to 2 and is never reset, so the third shake and every later one may show
	 * the developer panel.
	 */
	private int shakeCount = 0;
	private LogoutTask logout_task = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSectionView(R.layout.page_setting);

		
		ImageView shadow = new ImageView(getApplicationContext());
		shadow.setImageResource(R.drawable.main_header_shadow);
		FrameLayout.LayoutParams shadow_lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
		// A top margin equal to the sub-header's height places the shadow directly below it inside
		// the header's parent FrameLayout.
		shadow_lp.topMargin = sub_header.getLayoutParams().height;
		((FrameLayout) sub_header.getParent()).addView(shadow, shadow_lp);
		
		header_left.setImageResource(R.drawable.page_navi_menu_black);
		header_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});
		header_center.setTextColor(Color.BLACK);
		header_center.setText(getString(R.string.setting_text));

		header_background.setImageResource(R.drawable.main_header_bg);

		View v = findViewById(R.id.page_setting_scroll);
		// Keeps the scroll view's top padding value but passes it through Util.heightDipToPx
		// before setting it back, with no side or bottom padding.
		v.setPadding(0, Util.heightDipToPx(getApplicationContext(), v.getPaddingTop()), 0, 0);
		
		findViewById(R.id.page_setting_help).setVisibility(View.GONE);
		findViewById(R.id.page_setting_about).setVisibility(View.GONE);
		findViewById(R.id.page_setting_introduction).setVisibility(View.GONE);
		findViewById(R.id.page_setting_about).setBackgroundResource(R.drawable.page_setting_list_top);
		findViewById(R.id.page_setting_vote).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
				
			}
			
		});
		findViewById(R.id.page_setting_about).setBackgroundResource(R.drawable.page_setting_list_bottom);
		// 意见反馈功能
		mFeedBack = (RelativeLayout) findViewById(R.id.page_setting_feedback);
		mFeedBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent feedback = new Intent(Intent.ACTION_SEND);
				feedback.setType("plain/text");
				feedback.putExtra(Intent.EXTRA_EMAIL, new String[] { "suggestion@feedback.example" });
				feedback.putExtra(Intent.EXTRA_TEXT, getString(R.string.setting_feedback) + ":");
				startActivity(Intent.createChooser(feedback, getString(R.string.setting_feedback)));
			}

		});
		// 缓存管理
		findViewById(R.id.page_setting_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The progress dialog is created in onPreDo and dismissed in onDone, so it stays
				// up for the whole deletion done in doTask.
				new AsyncTask() {
					private ProgressDialog pd = null;

					@Override
					public void onPreDo() {
						// 启动动画
						pd = new ProgressDialog(SettingsActivity.this);
						pd.setMessage(getString(R.string.setting_clear_cache) + "中...");
						pd.show();
					}

					@Override
					public void doTask() {
						// 清空数据库和图片数据
						Database.delete(getApplicationContext(), "jsons", null, null);
						// Both cache tables are given a null selection and null arguments, and the
						// image download directory is emptied after them.
						Database.delete(getApplicationContext(), "corresponds", null, null);
						File dir = new File(ImageLoader.getDownloadDir());
						// listFiles() returns null when the download directory is missing or
						// cannot be read, and then nothing is deleted. Only plain files are
						// deleted; subdirectories stay.
						File[] files = dir.listFiles();
						for(File file : files != null ? files : new File[0]) {
							if (file.isFile()) {
								file.delete();
							}
						}
					}

					@Override
					public void onDone() {
						pd.dismiss();
					}
				}.execute();
			}

		});
		
		// 版本更新检查
		version_code = (TextView) findViewById(R.id.version_code);
		version_code.setText(getString(R.string.version_code) + getString(R.string.sub_version_code));
		version = (RelativeLayout) findViewById(R.id.page_setting_version);
		version.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click starts a new CheckUpdateTask; its onPreDo disables this row, which
				// keeps further clicks out until onDone re-enables it.
				new CheckUpdateTask().execute();
			}

		});
		
		// 退出设置
		final TextView logout = (TextView) findViewById(R.id.page_setting_logout);
		logout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The label switches to the logging-out text at once; LogoutTask.onDone restores
				// the text and hides the row.
				logout.setText(getString(R.string.setting_logouting));
				logout_task = new LogoutTask();
				logout_task.execute();
			}

		});
		// The logout row is shown only to a user that M4User.isLogined reports as logged in.
		if (!M4User.isLogined(this)) {
			logout.setVisibility(View.GONE);
		}
		
		// 开发者信息调试方式
		shaker = new Shaker(this);
		shaker.setOnShakeListener(new Shaker.OnShakeListener() {
			
			@Override
			public void onShake() {
				// Trace: the first shake raises shakeCount from 0 to 1 and the second from 1 to 2,
				// and both return early; from the third on, the panel is shown if readyShowDev is
				// still true.
				if (shakeCount < 2) {
					shakeCount++;
					return;
				}

				if (readyShowDev) {
					findViewById(R.id.dev_option_wrap).setVisibility(View.VISIBLE);
				}
			}
			
		});

		// The daemon Timer runs once after 10 000 ms and only clears readyShowDev; a panel already
		// shown stays visible.
		new Timer(true).schedule(new TimerTask() {
			
			@Override
			public void run() {
				readyShowDev = false;
			}
		}, 10 * 1000l);
		
		// 开发者信息
		((TextView) findViewById(R.id.access_token)).setText(M4User.getAccessToken(this));
		((TextView) findViewById(R.id.udid)).setText(Util.getDeviceID(this));
		
		// 测试服务器与正式服务器切换
		mOnlineToggle = (ToggleButton) findViewById(R.id.page_setting_online_toggle);
		final SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing "domain" key reads as "sylatro", so a fresh install starts with the toggle on.
		// Any value other than "sylatro" or "mee4" leaves the toggle and its look unchanged.
		String domain = def.getString("domain", "sylatro");
		if ("sylatro".equals(domain)) {
			mOnlineToggle.setChecked(true);
			// toggle is called directly because setChecked runs before the change listener is
			// attached, so no listener fires for the initial state.
			toggle(true, R.id.page_setting_online_toggle, R.id.page_setting_online_btn);
		}
		if ("mee4".equals(domain)) {
			mOnlineToggle.setChecked(false);
			toggle(false, R.id.page_setting_online_toggle, R.id.page_setting_online_btn);
		}
		
		mOnlineToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggle(isChecked, R.id.page_setting_online_toggle, R.id.page_setting_online_btn);
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				if (isChecked) {
					// Model.SERVICE, the saved "service" int, the ApiLoader server and "domain"
					// are changed together; "sylatro" goes with PRODUCT and "mee4" with TEST, and the
					// start-up code reads only "domain".
					Model.SERVICE = Model.PRODUCT;
					e.putInt("service", Model.PRODUCT);
					ApiLoader.setServerProduct();
					e.putString("domain", "sylatro");
				} else {
					Model.SERVICE = Model.TEST;
					e.putInt("service", Model.TEST);
					ApiLoader.setServerTesting();
					e.putString("domain", "mee4");
				}
				e.commit();
			}
		});
		
		// 设置软件代理
		String host = PreferenceManager.getDefaultSharedPreferences(this).getString("proxy_host", null);
		// The port defaults to 8888 when none was saved, the same value the confirm button falls
		// back to.
		int port = PreferenceManager.getDefaultSharedPreferences(this).getInt("proxy_port", 8888);
		proxy_host = (EditText) findViewById(R.id.proxy_host);
		proxy_host.setText(host);
		proxy_port = (EditText) findViewById(R.id.proxy_port);
		proxy_port.setText(String.valueOf(port));
		findViewById(R.id.proxy_sure).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String host = proxy_host.getText().toString();
				String portstr = proxy_port.getText().toString();
				int port = 8888;
				if (portstr != null && portstr.length() > 0) {
					port = Integer.parseInt(portstr);
				}
				// The proxy is applied to Http at once and also saved, so the next onCreate fills
				// both fields with these values.
				Http.setProxy(host, port);
				SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				e.putInt("proxy_port", port);
				e.putString("proxy_host", host);
				e.commit();
			}

		});
		
		// 设置是否记录Log
		mLocalLogToggle = (ToggleButton) findViewById(R.id.page_setting_locallog_toggle);
		mLocalLogToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This switch and the RAM switch below only run toggle to move the thumb and swap
				// the background; nothing is saved for them here.
				toggle(isChecked, R.id.page_setting_locallog_toggle, R.id.page_setting_locallog_btn);
			}
			
		});

		mRAMToggle = (ToggleButton) findViewById(R.id.page_setting_ram_toggle);
		mRAMToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				toggle(isChecked, R.id.page_setting_ram_toggle, R.id.page_setting_ram_btn);
			}
			
		});

		((TextView) findViewById(R.id.udid)).setText(Util.getDeviceID(this));
		((TextView) findViewById(R.id.access_token)).setText(M4User.getAccessToken(this));
	}

	@Override
	public void onResume() {
		// The Shaker is resumed and paused in step with the activity, so shakes are sensed only
		// while it is in the foreground.
		shaker.resume();
		super.onResume();
	}

	@Override
	public void onPause() {
		shaker.pause();
		super.onPause();
		// 在退出前取消异步任务
		if (logout_task != null) {
			// Calls cancel on a logout still running and drops the reference, so a later click
			// creates a fresh task.
			logout_task.cancel();
			logout_task = null;
		}
	}
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is built only if readyShowDev is true when the menu is first created, that is
		// within the first 10 seconds.
		if (readyShowDev) {
			getMenuInflater().inflate(R.menu.setting_menu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item selection is also gated by readyShowDev, so a menu built in the first ten seconds
		// stops opening the panel once the Timer has fired.
		if (readyShowDev) {
			switch (item.getItemId()) {
				case R.id.dev:
					findViewById(R.id.dev_option_wrap).setVisibility(View.VISIBLE);
					break;
			}
		}
		return true;
	}

	/**
	 * Asks the server whether this build can be upgraded, then either offers the store page or
	 * reports that the app is current.
	 */
	private class CheckUpdateTask extends AsyncTask {
		private boolean upgrade = false;
		private String new_version = null;

		@Override
		public void onPreDo() {
			version.setEnabled(false);
			version_code.setText(getString(R.string.setting_checking_update));
		}

		@Override
		public void doTask() {
			ApiLoader.get(getApplicationContext(), "/v1/devices/can_upgrade", null, new Http.HttpListener() {
				public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
				}
				
				public void onComplete(int statueCode, byte[] content, HttpResponse response) {
					String result = new String(content);
					// An upgrade is assumed when the server answers 426 or the body text contains
					// a "version" key; any other status or body, as well as a timeout or error,
					// leaves upgrade false.
					if (statueCode == 426 || result.indexOf("\"version\":") > -1) {
						upgrade = true;
					}
				}
				
				public void onTimeout(int timeout, HttpRequestBase request) {
				}
				
				public void onError(Http.ErrorCode errorCode, Exception exception) {
				}
			});
		}

		@Override
		public void onDone() {
			// The version label is restored first; the row is re-enabled only in the no-upgrade
			// branch, so once the dialog appears the row stays disabled.
			version_code.setText(getString(R.string.version_code) + getString(R.string.sub_version_code));
			if (upgrade) {
				new AlertDialog.Builder(SettingsActivity.this)
					.setTitle("更新提示")
					.setMessage("检测到新版本, 你要立即更新吗?")
					.setPositiveButton("更新", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
						}

					}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}

					}).create().show();
			} else {
				Toast.makeText(SettingsActivity.this, "你现在的版本已经是最新版了!", Toast.LENGTH_SHORT).show();
				version.setEnabled(true);
			}
		}
	}

	/**
	 * Deletes a directory tree depth-first: every child is deleted recursively before the
	 * directory itself, and the first failed child stops the walk with false, leaving the rest in
	 * place. A plain file skips the loop and is deleted directly.
	 */
	public boolean deleteDir(File dir) {
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i=0; i<children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		// 目录此时为空，可以删除
		return dir.delete();
	}
	
	/**
	 * Draws a custom switch: the toggle view gets the on or off background, and the button is
	 * pinned to the right edge when checked or the left edge when not.
	 */
	private void toggle(boolean check, int toggle, int btn) {
		View v = findViewById(toggle);
		View v1 = findViewById(btn);
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) v1.getLayoutParams();
		if (check) {
			v.setBackgroundResource(R.drawable.page_setting_switch_on_bg);
			// Passing 0 removes the opposite alignment rule; with both edge rules set, the
			// RelativeLayout would stretch the button between the two edges.
			rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			v.setBackgroundResource(R.drawable.page_setting_switch_off_bg);
			rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		// Setting the params back makes the layout apply the changed rules.
		v1.setLayoutParams(rl);
	}

	class LogoutTask extends AsyncTask {
		private HashMap<String, String> params = new HashMap<String, String>();

		@Override
		public void onPreDo() {
			// The token is copied into params before clearAccessToken runs, so the deactivate
			// request still sends the token the user was logged in with; the local users table is
			// then emptied.
			params.put("access_token", M4User.getAccessToken());
			M4User.clearAccessToken();
			Database.delete(getApplicationContext(), "users", null, null);
		}

		@Override
		public void doTask() {
			// The request carries only the access token, and its response is not examined here.
			ApiLoader.post(getApplicationContext(), "/v1/users/deactive", null, params, null);
		}

		@Override
		public void onDone() {
			((TextView) findViewById(R.id.page_setting_logout)).setText(getString(R.string.setting_logout));
			((TextView) findViewById(R.id.page_setting_logout)).setVisibility(View.GONE);
		}
	}
}
