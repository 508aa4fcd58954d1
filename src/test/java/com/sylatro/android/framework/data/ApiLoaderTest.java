/*
 * Checks that ApiLoader.get fetches nest 100001 from the server started before each test and hands
 * its listener a 200 status and a JSON body with the nest's name and number. The listener writes
 * into one-element arrays, since an anonymous class can only capture effectively final locals. If
 * onComplete has not run by the time get returns, status[0] stays 0 and the first assertion fails.
 */
package com.sylatro.android.framework.data;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.sylatro.android.Host;
import com.sylatro.android.Leftovers;
import com.sylatro.android.framework.net.Http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class ApiLoaderTest {
	@Rule
	public final Leftovers leftovers = new Leftovers();

	@Before
	public void startServer() throws Exception {
		Host.startServer();
	}

	@Test
	public void getReachesTheServerOverHttpsAndReadsTheNest() throws Exception {
		final String[] body = new String[1];
		final int[] status = new int[1];
		ApiLoader.get(RuntimeEnvironment.getApplication(), "/v2/objects/sylatro/100001", null, new Http.HttpListener() {
			public void onProgress(long time, HttpRequestBase request, HttpResponse response) {}
			public void onComplete(int code, byte[] content, HttpResponse response) {
				status[0] = code;
				body[0] = new String(content);
			}
			public void onTimeout(int time, HttpRequestBase request) {}
			public void onError(Http.ErrorCode code, Exception ex) {
				// Any error becomes a test failure carrying the error code and its exception.
				throw new AssertionError(String.valueOf(code), ex);
			}
		});
		assertEquals(200, status[0]);
		JSONObject nest = new JSONObject(body[0]);
		assertEquals("山城微窝", nest.getString("name"));
		assertEquals("100001", nest.getString("sylatro_num"));
	}
}
