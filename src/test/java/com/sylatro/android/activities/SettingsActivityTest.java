/*
 * Exercises the settings screen as reached from the app's real start: cache clearing, the update
 * check, the store and mail intents, logout, the hidden developer panel, and the server and proxy
 * switches. Before each test the stub content server starts, the access token is cleared and an
 * accelerometer is registered for the shake test. The switches change process-wide statics (the
 * API server, Model.SERVICE, the HTTP proxy), so backToTheDefaults resets them after every test.
 * The restart test also calls it mid-test, so that a rerun of Application.onCreate must restore
 * the choices from saved preferences alone.
 */
package com.sylatro.android.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.libs.APILoader;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.libs.bases.Model;
import com.sylatro.android.models.M4User;

import java.io.File;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.R;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	/**
	 * Written to the users table to make the next opened screen logged in. The logout test expects
	 * the server's token map to lose it.
	 */
	private static final String TOKEN = "1111111111111111-aaaaaaaaaaaaaaaa";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * start registers an accelerometer on this manager so the shake test can get a default one.
	 */
	private final SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);

	@Before
	public void start() throws Exception {
		Host.startServer();
		// Each test starts logged out. The logout test asserts the hidden row before it inserts
		// its own token.
		M4User.clearAccessToken();
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@After
	public void backToTheDefaults() {
		// Undoes what the server toggle and the proxy fields set, so a later test sees the product
		// server and no proxy.
		ApiLoader.setServerProduct();
		Model.SERVICE = Model.PRODUCT;
		Http.setProxy(null, 8888);
	}

	/** From the program's start: the splash, the home, then its settings board. */
	private SettingsActivity open() {
		// tapBoard goes through the splash and the home first, so it needs the stub server that
		// start has begun.
		Intent intent = StartTest.tapBoard("settings");
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void clearCacheEmptiesTheCachedDataAndTheDownloadedImages() throws Exception {
		SettingsActivity settings = open();
		// Before any image is downloaded there is no download folder: the clear still ends.
		File dir = new File(ImageLoader.getDownloadDir());
		// listFiles returns null when the folder is absent, hence the empty fallback. The files go
		// first because a folder that still holds files can't be deleted.
		for (File left : Objects.requireNonNullElse(dir.listFiles(), new File[0])) left.delete();
		dir.delete();
		settings.findViewById(R.id.page_setting_clear).performClick();
		// The dialog closes when the clear ends, so its closing shows the missing folder did not
		// stop the clear.
		Host.until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		// Seeds one cached JSON row and one downloaded image so the second clear has both kinds of
		// data to remove.
		ContentValues row = new ContentValues();
		row.put("uri", "/v2/objects/20/nodes");
		row.put("json", "{}");
		assertTrue(Database.insert(app, "jsons", null, row));
		File image = new File(ImageLoader.getDownloadDir(), "123");
		image.getParentFile().mkdirs();
		assertTrue(image.createNewFile());
		settings.findViewById(R.id.page_setting_clear).performClick();
		// The dialog stays up while the clear runs, and the checks below run only after it has
		// closed.
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		Host.until(() -> !ShadowAlertDialog.getLatestDialog().isShowing());
		assertTrue(Database.select(app, "jsons", null, null, null).isEmpty());
		assertFalse(image.exists());
	}

	@Test
	public void updateCheckSaysUpToDateOrOffersTheStorePage() throws Exception {
		SettingsActivity settings = open();
		View version = settings.findViewById(R.id.page_setting_version);
		version.performClick();
		Host.until(version::isEnabled);
		// The stub store's latest version matches the app's, so the first check reports it is up
		// to date. The button is disabled while the request runs, hence the wait on isEnabled.
		assertEquals("你现在的版本已经是最新版了!", ShadowToast.getTextOfLatestToast());
		assertEquals("2.0.1", ((TextView) settings.findViewById(R.id.version_code)).getText().toString());

		// Raising the store's latest version makes the next check offer an update dialog. Its
		// positive button starts a VIEW intent for the store page.
		ContentServer.store().data.getJSONObject("settings").put("latest_version", "2.1");
		version.performClick();
		Host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the click posted to the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.sylatro.nest.n100001", store.getDataString());
	}

	@Test
	public void rateOpensTheStorePageAndFeedbackMailsTheAddress() throws Exception {
		SettingsActivity settings = open();
		settings.findViewById(R.id.page_setting_vote).performClick();
		assertEquals("https://play.google.com/store/apps/details?id=com.sylatro.nest.n100001", shadowOf(settings).getNextStartedActivity().getDataString());
		settings.findViewById(R.id.page_setting_feedback).performClick();
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		// The feedback click starts a chooser, and the mail intent rides inside it as
		// EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "suggestion@feedback.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void logoutShowsOnlyWhenLoggedInAndDeactivatesTheToken() throws Exception {
		assertEquals(View.GONE, open().findViewById(R.id.page_setting_logout).getVisibility());

		// A token row in the users table is enough for the next opened screen to show the logout
		// row and the token itself.
		ContentValues row = new ContentValues();
		row.put("name", "access_token");
		row.put("value", TOKEN);
		assertTrue(Database.insert(app, "users", null, row));
		SettingsActivity settings = open();
		View logout = settings.findViewById(R.id.page_setting_logout);
		assertEquals(View.VISIBLE, logout.getVisibility());
		assertEquals(TOKEN, ((TextView) settings.findViewById(R.id.access_token)).getText().toString());
		logout.performClick();
		// Logout waits on the server, so the row hides only after the reply. By then the token is
		// gone from M4User, from the table and from the server's token map.
		Host.until(() -> logout.getVisibility() == View.GONE);
		assertEquals("", M4User.getAccessToken());
		assertTrue(Database.select(app, "users", null, null, null).isEmpty());
		assertFalse(ContentServer.store().tokens.containsKey(TOKEN));
	}

	@Test
	public void developerPanelOpensOnTheThirdShakeOrFromTheMenu() throws Exception {
		SettingsActivity settings = open();
		View panel = settings.findViewById(R.id.dev_option_wrap);
		assertEquals(View.GONE, panel.getVisibility());
		// Three strong movements make a shake; the panel opens on the third shake. The shaker times
		// the movements by the wall clock, and the panel's chance ends 10 s after the screen opens.
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Alternates readings of 0 and 20 on every axis, 120 ms apart, until the panel shows or 8
		// s pass. The 8 s stays inside the 10 s window, and the real sleeps matter because the
		// shaker reads the wall clock.
		long end = System.currentTimeMillis() + 8000;
		for (int i = 0; System.currentTimeMillis() < end && panel.getVisibility() != View.VISIBLE; i++) {
			float v = i % 2 == 0 ? 0 : 20;
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { v, v, v }).build());
			Thread.sleep(120);
		}
		assertEquals(View.VISIBLE, panel.getVisibility());
		// The device ID may be null, which the screen shows as empty text, hence Objects.toString
		// with an empty default.
		assertEquals(Objects.toString(Util.getDeviceID(settings), ""), ((TextView) settings.findViewById(R.id.udid)).getText().toString());

		// A second screen, built without the start path, must also open the panel through the dev
		// menu item.
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(settings);
		settings.onCreateOptionsMenu(menu);
		settings.onOptionsItemSelected(menu.findItem(R.id.dev));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.dev_option_wrap).getVisibility());
	}

	@Test
	public void serverSwitchAndProxySurviveARestart() throws Exception {
		SettingsActivity settings = open();
		// One tap switches to the testing server. The knob moves to the left edge, and the API
		// URLs of both the new loader and Model use the testing host.
		settings.findViewById(R.id.page_setting_online_toggle).performClick();
		RelativeLayout.LayoutParams knob = (RelativeLayout.LayoutParams) settings.findViewById(R.id.page_setting_online_btn).getLayoutParams();
		assertTrue(knob.getRule(RelativeLayout.ALIGN_PARENT_LEFT) != 0 && knob.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) == 0);
		assertTrue(ApiLoader.composeApi("/v2").startsWith("https://api.testing.example"));
		assertTrue(Model.formatURI(settings, "/me").startsWith("https://api.testing.example"));

		((EditText) settings.findViewById(R.id.proxy_host)).setText("proxy.example");
		EditText port = settings.findViewById(R.id.proxy_port);
		port.setText("");
		// A port that is not a number can't be typed: the field takes digits only.
		for (int key : new int[] { KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_1 }) {
			port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			port.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		assertEquals("81", port.getText().toString());
		// Confirming saves the port as an int preference, which the next start reads back.
		settings.findViewById(R.id.proxy_sure).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(81, prefs.getInt("proxy_port", 0));

		// The next start reads the saved choices again.
		backToTheDefaults();
		app.onCreate();
		assertTrue(ApiLoader.composeApi("/v2").startsWith("https://api.testing.example"));
		assertEquals(Model.TEST, Model.SERVICE);
		// A one-element array lets the anonymous listener report back. The assertion reads it
		// right after get returns.
		final boolean[] failed = new boolean[1];
		ApiLoader.get(app, "/v2/objects/sylatro/100001", null, new Http.HttpListener() {
			public void onProgress(long time, HttpRequestBase request, HttpResponse response) {}
			public void onComplete(int code, byte[] content, HttpResponse response) {}
			public void onTimeout(int time, HttpRequestBase request) {}
			public void onError(Http.ErrorCode code, Exception e) {
				failed[0] = true;
			}
		});
		assertTrue("the request goes through the saved proxy, which is not there", failed[0]);
	}

	@Test
	public void aClearedProxyHostTurnsTheProxyOffForTheOldClientToo() throws Exception {
		SettingsActivity settings = open();
		((EditText) settings.findViewById(R.id.proxy_host)).setText("");
		settings.findViewById(R.id.proxy_sure).performClick();
		// The old client's calls (comment counts, favourites) reach the server, now and after a restart.
		String node = Model.formatURI(app, app.getString(R.string.api_app_node), "100001", "101");
		assertEquals(101, APILoader.get(app, node, 0, 200).optInt("id"));
		app.onCreate();
		assertEquals(101, APILoader.get(app, node, 0, 200).optInt("id"));
	}
}
