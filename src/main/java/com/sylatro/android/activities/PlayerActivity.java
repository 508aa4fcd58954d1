/*
 * Plays the video whose id arrives as an intent extra (-1 if absent) in a VideoView that is the
 * whole content. The player is released in onStop, and an analytics session spans onStart to
 * onStop.
 */
package com.sylatro.android.activities;

import android.os.Bundle;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.views.VideoView;

public class PlayerActivity extends Base {

	protected int id = -1;
	protected VideoView display = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		id = this.getIntent().getIntExtra("id", id);

		display = new VideoView(this,id);

		setContentView(display);

	}
	
	@Override
	protected void onStart() {
		super.onStart(); 
		        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY"); // replace with your API key
	}

	@Override
	protected void onStop() {
		if (display != null) {
			display.release();
		}

		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void goBack(View v) {
		this.finish();
	}
}
