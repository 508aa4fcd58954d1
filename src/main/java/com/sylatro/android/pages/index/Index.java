/*
 * A page view that draws nothing; its one working callback, onPreLoad, passes the response's
 * sylatro number to LoadingActivity and closes the current screen, while every other Page callback
 * is left empty.
 */
package com.sylatro.android.pages.index;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.sylatro.android.activities.LoadingActivity;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.M4App;

/**
 * app 首页加载
 */

public class Index extends LinearLayout implements Page {

	/**
	 * Set only by the public constructor; onPreLoad needs it both to start the next activity and,
	 * cast to Base, to finish the host.
	 */
	private Context context = null;
	
	public Index(Context context) {
		super(context);
		this.context = context;
	}
	
	private Index(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Left empty, since this page shows no data and applies no style.
	 */
	@Override
	public void setData(Response response) {
		
	}

	@Override
	public void setStyle(Response response) {
		
	}


	@Override
	public void onLoadProgress(long progress) {
		
	}

	@Override
	public void onLoadComplete(Response response) {
		
	}

	@Override
	public void onPreLoad(Response response) {
		
		// Clear the previous app state before copying the new sylatro number into it; the loading
		// screen takes the number from the intent's extra.
		M4App.release();
		M4App.sylatro_num = response.getRequest().getSylatroNum();
		context.startActivity(new Intent(context, LoadingActivity.class).putExtra("sylatro_num", M4App.sylatro_num));
		
		((Base)context).finish();
	}

	@Override
	public void onLoadTimeout(int timeout) {
		
	}

	@Override
	public void onLoadError(Http.ErrorCode errorCode) {
		
	}
}
