/*
 * Shows one audio board as a page: onPreLoad reads the board position from the query, adds a
 * no-content placeholder and either a category display or an audio list, then fills the response
 * with locally stored items and applies theme and data. onLoadComplete applies theme and data
 * again from the loaded response and hides the loading tip. The board entry in M4App.boards at
 * index picks the "list" or "category" path everywhere. The context must be a Base, whose header
 * and section views are changed directly.
 */
package com.sylatro.android.pages.audio;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sylatro.android.controllers.AudioController;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.Audio;
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.audio.displays.AudioStandard;
import com.sylatro.android.pages.audio.displays.CategoryStandard;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Index extends LinearLayout implements Page {

	private Context context = null;
	private Response response = null;
	/**
	 * Position of the board in M4App.boards; it stays 0 unless onPreLoad finds a "position" query
	 * value.
	 */
	private int index = 0;

	/**
	 * Created in onPreLoad, so setData and onLoadComplete need onPreLoad to have run first.
	 */
	private View noContent = null;
	
	/**
	 * Only one of these two displays is created, chosen by the board's has_category flag; the
	 * other stays null.
	 */
	private AudioStandard listStandard = null;
	private CategoryStandard categoryStandard = null;
	
	
	public Index(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public Index(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public Index(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Sets the header's left icon and pushes the section 88 dip down so it sits below the header.
	 */
	private void init() {
		((Base) context).header_left.setImageResource(R.drawable.back_index);
		((Base) context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);
	}

	/**
	 * 设置数据
	 * 
	 * @param response
	 */
	@Override
	public void setData(Response response) {
		if (response.getData() != null) {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");

			// An empty or missing list shows the placeholder; three items, for example, hide it.
			noContent.setVisibility((items == null || items.size() <= 0) ? View.VISIBLE : View.GONE);

			// Uses the same has_category flag as onPreLoad, so items go to whichever display was
			// actually created.
			if ((Boolean) M4App.boards.get(index).get("has_category")) {
				categoryStandard.setData(items);
			} else {
				listStandard.setData(items);
			}

			String from = response.getRequest().getQuery().get("from");
			// The header title is set only when "from" is missing or "sylatro". Any other source
			// keeps the title it already has.
			if (from == null || "sylatro".equals(from)) {
				((Base) context).header_center.setText((String) response.getData().get("title"));
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setStyle(Response response) {
		
		// Keeps the query-supplied index inside the board list before any theme lookup.
		if(index>-1&&index < M4App.boards.size()&&M4App.boards.get(index) != null){
			String id = (String) M4App.boards.get(index).get("id");
			
			// Theme keys are the prefix plus a suffix, e.g. a category board reads
			// "category_header_background_color".
			String prefix = "list";
			if (M4App.boards.get(index).get("has_category") != null && (Boolean) M4App.boards.get(index).get("has_category")) {
				prefix = "category";
			}
			
			// The title is only ever hidden here, never shown again.
			if ("hidden".equals(M4App.themes.get(id).get(prefix + "_header_text"))) {
				((Base) context).header_center.setVisibility(View.GONE);
			}
			((Base) context).header_center.setTextColor(Color.parseColor(M4App.themes.get(id).get(prefix + "_header_text_color")));
			// "color" paints the theme colour, "transparent" removes both image and background;
			// any other value leaves the header as it is.
			if ("color".equals(M4App.themes.get(id).get(prefix + "_header_background"))) {
				((Base) context).header_background.setImageColor(M4App.themes.get(id).get(prefix + "_header_background_color"), 1, 1);
			} else if ("transparent".equals(M4App.themes.get(id).get(prefix + "_header_background"))) {
				((Base) context).header_background.setImageDrawable(null);
				((Base) context).header_background.setBackgroundDrawable(null);
			}
			if ("color".equals(M4App.themes.get(id).get(prefix + "_view_background"))) {
				((Base) context).section_background.setImageColor(M4App.themes.get(id).get(prefix + "_view_background_color"), 1, 1);

			} else if ("transparent".equals(M4App.themes.get(id).get(prefix + "_view_background"))) {
				((Base) context).section_background.setImageDrawable(null);
				((Base) context).section_background.setBackgroundDrawable(null);
			}
			// Background images are loaded only when the request's sylatro number passes isSameWo;
			// colour and transparent backgrounds apply in all cases.
			if (DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum())) {
				if ("image".equals(M4App.themes.get(id).get(prefix + "_header_background"))) {
					((Base) context).header_background.loadImg(M4App.themes.get(id).get(prefix + "_header_background_image"), Util.getScreenWidth(context), 88);
					// The background colour is cleared only when an image URL exists, so a missing
					// URL keeps the earlier colour.
					if (M4App.themes.get(id).get(prefix + "_header_background_image") != null) {
						((Base) context).header_background.setBackgroundColor(Color.TRANSPARENT);
					}
				}

				if ("image".equals(M4App.themes.get(id).get(prefix + "_view_background"))) {
					((Base) context).section_background.loadImg(M4App.themes.get(id).get(prefix + "_view_background_image"), Util.getScreenWidth(context), 88);
					if (M4App.themes.get(id).get(prefix + "_view_background_image") != null) {
						((Base) context).section_background.setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		}

	}

	@Override
	public void onPreLoad(Response response) {
		this.response = response;

		// The loading tip is hidden in onLoadComplete; 30000 is passed as its timeout.
		GeneralTips.getInstance(context).showLoading("加载中...", 30000);

		if (response.getRequest().getQuery().get("position") != null) {
			index = Integer.parseInt(response.getRequest().getQuery().get("position"));
		}
		
		noContent = ((Base) context).inflater.inflate(R.layout.board_no_content_tips, null);
		AsyncImageView boardIcon = (AsyncImageView) noContent.findViewById(R.id.board_icon);
		// The icon's layout width serves as pixel size and URL suffix: a width of 120 loads
		// picture + "/120" at 120 by 120.
		int boardIconSize = boardIcon.getLayoutParams().width;
		boardIcon.setImageGray();
		boardIcon.setImageAlpha(150);
		boardIcon.loadImg(M4App.boards.get(index).get("picture") + "/" + boardIconSize, boardIconSize, boardIconSize);
		// Added first, so the display added below follows it in the layout.
		addView(noContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		
		if ((Boolean) M4App.boards.get(index).get("has_category")) {
			categoryStandard = new CategoryStandard(context);
			categoryStandard.setOnItemClickListener(onClick);
			categoryStandard.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			addView(categoryStandard);
		} else {
			listStandard = new AudioStandard(context);
			listStandard.setOnItemClickListener(onClick);
			listStandard.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			addView(listStandard);
		}

		// The response data becomes the board entry; its id and has_category build the API path
		// below.
		this.response.setData(M4App.boards.get(index));

		String itemFix = "/nodes";
		if ((Boolean) this.response.getData().get("has_category")) {
			itemFix = "/categories";
		}
		// For a category board with id "42" this gives "/v2/objects/42/categories"; otherwise the
		// path ends in "/nodes".
		String api = "/v2/objects/" + this.response.getData().get("id") + itemFix;
		// Local data for the composed API is parsed into "items", so the styling and data calls
		// below have content before onLoadComplete.
		String json = new Audio(null).getLocalData(this.response, ApiLoader.composeApi(api));
		this.response.getData().put("items", AudioController.parseIndexData(response, Util.toJSON(json)));

		setStyle(response);
		setData(response);

	}

	@Override
	public void onLoadProgress(long progress) {

	}

	@Override
	public void onLoadComplete(Response response) {
		this.response = response;
		setStyle(response);
		setData(response);
		GeneralTips.getInstance(context).hide();

		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
		// The inner no_content message is shown only after loading ends, not during onPreLoad.
		if (items == null || items.size() == 0) {
			noContent.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadError(Http.ErrorCode errorCode) {
	}

	@Override
	public void onLoadTimeout(int timeout) {
	}

	/**
	 * Shared by both displays; it reads items from the response field, which onLoadComplete
	 * replaces.
	 */
	private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			
			ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
			// Clicks at positions past the end of the list are ignored.
			if (position < items.size()) {
				HashMap<String, Object> item = items.get(position);
				if (item != null) {
					String uri = (String) item.get("uri");
					// With uri "/nodes/7", position 2 and index 1 this yields
					// "/nodes/7?position=2&board_position=1"; list boards then turn it into
					// "/preview/7?..." and pass the board data along.
					uri = uri + "?position=" + position + "&board_position=" + Index.this.index;

					if ((Boolean) response.getData().get("has_category")) {
						Dispatcher.direct(context, uri);
					} else {
						uri = uri.replace("/nodes/", "/preview/");
						Dispatcher.direct(context, uri, response.getData());
					}
				}
			}
		}
		
	};


}
