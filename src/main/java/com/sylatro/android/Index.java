package com.sylatro.android;

import android.os.Bundle;
import android.view.View;

import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.framework.page.PageFactory;

/**
 * The router host: builds the page that its intent's sylatro:// URI names and shows it in the
 * section. A URI that no page answers closes the screen.
 */
public class Index extends Base {
	protected Page page = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		page = PageFactory.create(this, getIntent().getData());
		if (page == null) {
			finish();
			return;
		}
		setSectionView((View) page);
	}
}
