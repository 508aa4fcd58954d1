package org.videolan.vlc;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the VLC library's video player activity (the player is not rebuilt), which answers
 * VIEW intents for .mp4, .m3u8 and .flv links in the app's own package: it hands the link to the
 * player's controller and closes.
 */
public class VideoPlayerActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AudioServiceController.getInstance().bindAudioService(this);
		AudioServiceController.getInstance().append(new ArrayList<String>(Arrays.asList(getIntent().getDataString())));
		finish();
	}
}
