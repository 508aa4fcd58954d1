/*
 * Shows articles as a list of StandardItemView rows and handles the list's pull gestures.
 * setBoardIndex copies the board's list theme colours and background mode, and setData stores the
 * rows and sets the row count. The onGetView listener then builds one row per position from the
 * stored data and the current icon and row sizes. The pull callback starts one of two tasks whose
 * onDone resets the list.
 */
package com.sylatro.android.pages.article.displays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.page.Display;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class ArticleStandard extends VariableListView implements Display {

	/**
	 * Defaults passed to each new row; setRowHeight and setIconSize change them only for rows
	 * built afterwards.
	 */
	private int itemHeight = 140;
	/**
	 * Given raw to the row, but converted with dipToPx before it is used in the picture URL and
	 * the load size.
	 */
	private int iconSize = 100;
	private int boardIndex = -1;
	private Context context = null;
	private String titleColor = null;
	private String descriptionColor = null;
	private String itemBackground = null;
	private String itemBackgroundImage = null;
	/**
	 * Starts empty, so a setData(null) before any real data gives a count of 0.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	
	public ArticleStandard(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ArticleStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ArticleStandard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	private void init() {
		// The list itself wraps its rows; the itemHeight field is applied separately to each row
		// view.
		setItemHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOnRefreshListener(onRefresh);
	}
	
	@Override
	public void setBoardIndex(int index) {
		boardIndex = index;
		
		String boardId = (String) M4App.boards.get(boardIndex).get("id");
		titleColor = M4App.themes.get(boardId).get("list_item_title_text");
		descriptionColor = M4App.themes.get(boardId).get("list_item_description_text");
		itemBackground = M4App.themes.get(boardId).get("list_item_background");
		itemBackgroundImage = M4App.themes.get(boardId).get("list_item_background_image");
	}
	
	@Override
	public void setData(ArrayList<HashMap<String, Object>> data) {
		// Null keeps the previous rows, but the listener and the count are still refreshed from
		// them.
		if(data != null){
			this.data = data;
		}
		setOnGetViewListener(onGetView);
		setCount(this.data.size());
	}
	
	public void setRowHeight(int height){
		itemHeight = height;
	}

	public void setIconSize(int size){
		iconSize = size;
	}
	
	private OnGetViewListener onGetView = new OnGetViewListener() {
		@Override
		public void onGetView(int position, View v, VariableListView parent) {
			// Positions past the data and null entries add nothing to v.
			if(position < data.size()){
				HashMap<String, Object> item = data.get(position);
				if(item != null){
					// For example, if dipToPx turns 100 into 200, the picture URL ends in "/200"
					// and the image is requested at 200x200.
					int size = Util.dipToPx(context, iconSize);
					
					final StandardItemView item_view = new StandardItemView(context);
					item_view.setIconSize(iconSize);
					item_view.setItemHeight(itemHeight);
					item_view.setTitle((String) item.get("title"));
					item_view.setDesc((String) item.get("headline"));
					item_view.setPadding(Util.widthDipToPx(context, 20), 0, 0, 0);
					// Color.parseColor needs setBoardIndex to have set valid colour strings before
					// any row is built.
					item_view.title.setTextColor(Color.parseColor(titleColor));
					item_view.desc.setTextColor(Color.parseColor(descriptionColor));
					// Unboxing fails if a row has no "has_picture" entry, so every row must carry
					// it.
					if((Boolean) item.get("has_picture")){
						item_view.showIcon();
						item_view.icon.loadImg((String) item.get("picture") + "/" + size, size, size);
					}else{
						item_view.hideIcon();
					}
					// The default drawable, then cleared for "transparent" or replaced
					// asynchronously for "image", as in the slider display.
					item_view.setBackgroundResource(R.drawable.article_standard_list_item_bg);
					if("transparent".equals(itemBackground)){
						item_view.setBackgroundColor(0);
					}else if("image".equals(itemBackground)){
						ImageLoader.get(itemBackgroundImage, null, Util.getScreenWidth(context), Util.getScreenHeight(context), new ImageLoader.OnLoadListener() {
							@Override
							public void onLoaded(BitmapDrawable drawable) {
								item_view.setBackgroundDrawable(drawable);
							}
						});
					}
					
					((ViewGroup) v).addView(item_view);
				}
			}
		}
	};
	
	
	/* 
	 * 下拉刷新 - 回调
	 */
	private OnRefreshListener onRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh(PullState state) {
			// PULL_UP loads more and PULL_DOWN refreshes; any other state just resets the list.
			switch (state) {
				case PULL_UP:
					new AsyncLoadMore().execute();
					break;
		
				case PULL_DOWN:
					new AsyncUpdate().execute();
					break;
				
				default:
					ArticleStandard.this.reset();
					break;
			}
		}
	};
	
	/*
	 * 加载更多
	 */
	class AsyncLoadMore extends AsyncTask {
		/**
		 * doTask does no work, so this task only ends the pull-up by hiding the footer and
		 * resetting.
		 */
		@Override
		public void doTask() {
		}
		
		@Override
		public void onDone() {
			hideFooter();
			ArticleStandard.this.reset();
		}
	}
	
	/*
	 * 刷新数据
	 */
	class AsyncUpdate extends AsyncTask {
		@Override
		public void doTask() {
		}
		
		/**
		 * Only resets the list, which ends the pull-down state.
		 */
		@Override
		public void onDone() {
			ArticleStandard.this.reset();
		}
	}
	
}
