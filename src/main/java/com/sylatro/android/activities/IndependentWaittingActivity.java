/*
 * Bare screen built from the independent_waitting layout. On creation it finishes every activity
 * held in M4Application.stack_activity, then fires FollowTask to follow the object
 * M4App.object_id. Its logout button runs LogoutTask, which clears local credentials and opens
 * IndependentLoginActivity before posting the logout request.
 */
package com.sylatro.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sylatro.android.M4Application;
import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;

import java.util.HashMap;

import org.videolan.vlc.R;

public class IndependentWaittingActivity extends Base {
	
	private TextView name = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The stack is emptied before super.onCreate runs, closing earlier screens such as the
		// registration form; null entries are popped and skipped.
		while(!M4Application.stack_activity.isEmpty()) {
			Activity activity = M4Application.stack_activity.pop();
			if(activity != null) {
				activity.finish();
			}
		}
		
		super.onCreate(savedInstanceState);
		
		header.setVisibility(View.GONE);
		sub_header.setVisibility(View.GONE);
		header_background.setVisibility(View.GONE);
		
    	((View)navigation.getParent()).setVisibility(View.GONE);
		
		background.setBackgroundColor(Color.rgb(245, 245, 245));
		
		setSectionView(R.layout.independent_waitting);
		
		section.findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new LogoutTask().execute();
			}
		});
		
		new FollowTask().execute();
	}
	private class FollowTask extends AsyncTask {
		@Override
		public void doTask() {
			// No listener is passed, so the reply is ignored; this request is sent on every
			// creation of the screen.
			ApiLoader.post(getApplicationContext(), "/v2/objects/" + M4App.object_id + "/follow", null, null, null);
		}
	}
	private class LogoutTask extends AsyncTask {
		private HashMap<String, String> params = new HashMap<String, String>();
		@Override
		public void onPreDo() {
	    	while(!M4Application.stack_activity.isEmpty()) {
	    		Activity a = M4Application.stack_activity.pop();
	    		if(a == null) {
	    			continue;
	    		}
	    		a.finish();
	    	}
			// The token is copied into params before clearAccessToken runs, so the later logout
			// request still carries it; the users table is then emptied of all rows by the null
			// selection.
			params.put("access_token", M4User.getAccessToken());
			M4User.clearAccessToken();
			Database.delete(getApplicationContext(), "users", null, null);
			Intent i = new Intent(getApplicationContext(), IndependentLoginActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		@Override
		public void doTask() {
			ApiLoader.post(getApplicationContext(), "/v2/services/accounts/logout", null, params, null);
		}
	}
}
