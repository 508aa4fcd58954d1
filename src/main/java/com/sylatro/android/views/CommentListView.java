/*
 * A vertical list of CommentItemView rows for one comment thread, or for the replies to one
 * comment, selected by the api string-resource id. Rows are stored in items, which is sized to
 * total and filled by background loaders in pages of 20. The index order follows the loader
 * placement: newest at 0, oldest at the end. Small lists of up to four items are loaded and shown
 * at once. Larger lists first show a few rows around a CommentLoadBarView, and each tap on the bar
 * loads and inserts the next 20. loaded_page counts pages fetched and showed_page counts pages
 * inserted.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4Comment;

import org.videolan.vlc.R;

public class CommentListView extends LinearLayout {
	
	public interface OnReplyClickListener {
		public void onReplyClick(CommentItemView holder);
	}
	
	/**
	 * id is the node or parent comment passed to the loaders, api selects the request and the row
	 * offsets, and bottomHeight is the separator height given to every added row.
	 */
	protected int total = 0, count = 0, id = 0, api = 0, 
			loaded_page = 0, showed_page = 0, bottomHeight = 2;
	
	protected String sylatro_num = null;
	protected Context context = null;
	protected M4Comment[] items = null;
	protected CommentLoadBarView loadBar = null;
	protected CommentItemView top = null;
	protected CommentItemView root_comment = null;
	protected OnReplyClickListener onReplyClick = null;

	private CommentListView(Context context) {
		super(context);		
		this.context = context;
	}

	public CommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initLayout();
	}
	
	public CommentListView(Context context, String sylatro_num, int total, int id, int api) {
		this(context);
		this.id = id;
		this.api = api;
		this.total = total;
		this.sylatro_num = sylatro_num;
		// Reply lists use a one-unit separator instead of two.
		if(this.api == R.string.api_comment_replies)  
			bottomHeight = 1;
		initLayout();
	}
	
	private void initLayout() {		
		setOrientation(VERTICAL);

		// A total of zero or less builds nothing. Up to four rows are fetched and shown directly,
		// and anything above that starts with a partial view plus a load bar.
		if(total > 0) {
			items = new M4Comment[total];
			if(total <= 4) {
				new AsyncCommentLoader().execute("");
			} else {
				loadBar = new CommentLoadBarView(context.getApplicationContext());
				loadBar.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						showTopBorder();
						loadBar.setLoading();
						new AsyncCommentLoader().execute("");
					}
				});
				new AsyncInitLoader().execute("");
			}
		}
	}
		
	public CommentItemView getRootComment() {
		return root_comment;
	}
	
	public void setRootComment(CommentItemView root_comment) {
		this.root_comment = root_comment;
	}
	
	public void updateLoadBarStatus() {
		int init = 0;
		if(api == R.string.api_node_comments) init = 4;
		else init = 3;
		// Counts rows still hidden: init is the number shown first (4 for comments, 3 for
		// replies). For example, total 50 after one page gives 50 - 20 - 4 = 26.
		int num = (total - showed_page * 20 - init);
		if(this.loadBar != null) {
			if(num <= 0) this.loadBar.setVisibility(View.GONE);
			else {
				int count = 20;
				// The bar offers at most 20 rows, so 26 remaining gives 20, while 6 remaining
				// gives 6.
				if(num > 0 && num < 20) count = num;
				this.loadBar.updateCount(count, num);
				this.loadBar.setVisibility(View.VISIBLE);
				hideTopBorder();
			}
		}
	}
		
	public void showTopBorder() {
		if(api == R.string.api_comment_replies) {
			// The first row is child 0, or child 1 when the load bar occupies index 0.
			if(loadBar == null) top = (CommentItemView) getChildAt(0);
			else top = (CommentItemView) getChildAt(1);
			if(top != null && top.bottom != null) top.bottom.setVisibility(View.VISIBLE);
		}
	}
	
	public void hideTopBorder() {
		if(api == R.string.api_comment_replies) {
			if(loadBar == null) top = (CommentItemView) getChildAt(0);
			else top = (CommentItemView) getChildAt(1);
			if(top != null && top.bottom != null) top.bottom.setVisibility(View.GONE);
		}
	}
	
	public void setOnReplyClickListener(OnReplyClickListener listener) {
		this.onReplyClick = listener;
	}
	
	/**
	 * Appends the row at the end and shifts items right so the new comment takes index 0; total
	 * grows by one.
	 */
	public void addComment(M4Comment comment) {
		addView(new CommentItemView(context.getApplicationContext(), this.sylatro_num, comment, onReplyClick));		
		total++;
		M4Comment[] temp = new M4Comment[total];
		temp[0] = comment;
		if(items != null) {
			for(int i = 0; i < items.length; i++) {
				temp[i + 1] = items[i];
			}
		}
		items = temp;
	}
	
	/**
	 * These overloads apply only to CommentItemView arguments, so each row gets the separator
	 * height and click binding; adding the load bar goes to the plain LinearLayout.addView.
	 */
	public void addView(CommentItemView item) {
		item.setBottomHeight(DeviceInfo.conversePX(context, bottomHeight));
		bindReplyClick(item);
		super.addView(item);
	}
	
	public void addView(CommentItemView item, int index) {
		item.setBottomHeight(DeviceInfo.conversePX(context, bottomHeight));
		bindReplyClick(item);
		super.addView(item, index);
	}	
	
	private void bindReplyClick(final CommentItemView item) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field when the tap happens, so a listener set after the rows exist is
				// still used.
				if(onReplyClick != null) onReplyClick.onReplyClick(item);
			}
		});
	}
	
	class AsyncCommentLoader extends AsyncTask<String, Integer, String> {
		public String doInBackground(String... args) {
			boolean success = true;
			// The rows shown next start past the ones shown first (1 comment, or 3 replies) and run
			// 20 on, into the next page, so pages are loaded until those rows are in.
			while(success && loaded_page * 20 < Math.min(items.length, showed_page * 20 + 23)) {
				// For example, with total 50 and showed_page 0 the bound is min(50, 23): pages 1
				// and 2 load, leaving loaded_page at 2; the next tap raises the bound to 43 and
				// loads page 3.
				M4Comment[] comments = M4Comment.loadComments(context.getApplicationContext(), api, sylatro_num, id, loaded_page+1);
				success = comments != null;
				if(success) {
					int index = loaded_page * 20;
					for(int i = 0; i < comments.length; i++) {
						if(index + i < items.length) {
							// Rows past items.length are dropped, and a slot is overwritten only
							// when it is empty or holds a comment with a different id.
							if(items[index + i] == null) items[index + i] = comments[i];
							else if(items[index + i].id != comments[i].id) items[index + i] = comments[i];
						}
					}
					loaded_page++;
				}
			}
			// The result goes through a String because the task's result type is String;
			// onPostExecute parses it back. On failure the loop stops with loaded_page unchanged,
			// so the next run retries the same page.
			return new Boolean(success).toString();
		}
		
		public void onPostExecute(String result) {
			if(Boolean.parseBoolean(result)) {
				int start = 1, end = 3, index = 0, insert = 3;
				if(api == R.string.api_comment_replies) {
					insert = 1;
					start = 3;
					end = 0;
				}
				// Rows go in after the rows shown first and after the load bar, which also
				// occupies a child slot.
				if(loadBar != null) insert++;
				// On the first run for small lists all offsets are zero, so every item is inserted
				// at the top, in reverse index order.
				if(total <= 4 && showed_page == 0)
					start = end = insert = 0;
				index = showed_page * 20 + start;
				// For total 50 on comments, index starts at 1 and stops before min(47, 21), so
				// items 1 to 20 are shown; later runs show 21 to 40, then 41 to 46, and the last
				// three were already placed by the init loader.
				for(int i = index; i < items.length - end && i < index + 20; i++) {
					if(items[i] != null) addView(new CommentItemView(context.getApplicationContext(), sylatro_num, items[i], onReplyClick), insert);
				}
				showed_page++;
				updateLoadBarStatus();
			}
		}
	}
	
	class AsyncInitLoader extends AsyncTask<String, Integer, String> {
		public String doInBackground(String... args) {
			boolean success = false;
			if(api == R.string.api_node_comments) {
				M4Comment[] oldest = M4Comment.loadOldest3Comments(context.getApplicationContext(), api, sylatro_num, id);
				if(oldest != null && oldest.length > 0) {
					for(int i = 0; i < oldest.length; i++) {
						// The oldest results fill the array from the end, so oldest[0] lands at
						// total-1.
						items[total-1-i] = oldest[i];
					}
					success = true;
				}
			}
			M4Comment[] latest = M4Comment.loadLatest4Comments(context.getApplicationContext(), api, sylatro_num, id);
			if(latest != null && latest.length > 0) {
				if(api == R.string.api_comment_replies) {
					for(int i = 0; i < latest.length && i < 3; i++) {
						items[i] = latest[i];
					}
				} else {
					// Node threads take only the newest comment from this call; reply lists keep
					// up to three.
					items[0] = latest[0]; 
				}
				success = true;
			}
			return new Boolean(success).toString();
		}
		
		public void onPostExecute(String result) {
			if(Boolean.parseBoolean(result)) {
				if(api == R.string.api_comment_replies) {
					// The bar is added first, so it ends up at the top, and each reply is inserted
					// at index 1, which leaves items[2], items[1], items[0] below it in that
					// order.
					addView(loadBar);
					for(int i = 0; i < items.length && i < 3; i++) {
						if(items[i] != null) addView(new CommentItemView(context.getApplicationContext(), sylatro_num, items[i], onReplyClick), 1);
					}					
				}
				if(api == R.string.api_node_comments) {
					for(int i = items.length - 1; i >= 0; i--) {
						if(items[i] != null) addView(new CommentItemView(context.getApplicationContext(), sylatro_num, items[i], onReplyClick));
					}	
					// Children are added from the highest index down, and the bar goes in after
					// the three oldest rows, just above items[0].
					addView(loadBar, 3);
				}
				updateLoadBarStatus();
			}
		}
	}	
}
