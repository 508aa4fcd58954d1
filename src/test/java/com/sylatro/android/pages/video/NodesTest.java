/*
 * Opens video 133's detail route directly, waits for its title, and checks the description and
 * thumbnail. It then taps play, after which the stream's URL must be the only entry in the
 * playlist VideoScreens exposes.
 */
package com.sylatro.android.pages.video;

import static com.sylatro.android.Host.open;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.sylatro.android.Host;
import com.sylatro.android.Index;
import com.sylatro.android.views.AsyncImageView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.vlc.R;

/** pages.video.Nodes, the video's detail page, reached by its route. */
@RunWith(RobolectricTestRunner.class)
public class NodesTest extends VideoScreens {
	@Test
	public void theDetailRouteShowsTheVideoAndPlaysIt() {
		Index detail = open("sylatro://1.100001/23.video/nodes/133");
		// The title view can be missing until the detail loads, so the wait checks for null before
		// reading its text.
		Host.until(() -> detail.findViewById(R.id.title) != null && "老街访谈".equals(((TextView) detail.findViewById(R.id.title)).getText().toString()));
		assertEquals("老街居民的故事。", ((TextView) detail.findViewById(R.id.desc)).getText().toString());
		assertEquals("https://api.service.example/img/thumb-133", ((AsyncImageView) detail.findViewById(R.id.icon)).getUrl());

		detail.findViewById(R.id.play).performClick();
		// The playlist fills after play asynchronously, so the test waits before comparing.
		Host.until(() -> !playlist().isEmpty());
		assertEquals(List.of("https://api.service.example/media/video/133.m3u8"), playlist());
	}
}
