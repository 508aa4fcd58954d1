/*
 * Shows one board's top page: its categories through a CategoryStandard or its photos through a
 * PhotoStandard, chosen by the board's "has_category" flag in M4App.boards. onPreLoad takes the
 * board index from the "position" query value and creates the empty-state view and the matching
 * display. It then seeds the response with the board's map plus locally stored items, and styles
 * and binds it. onLoadComplete restyles and rebinds with the newer response and hides the loading
 * tip. The click listener reads the stored response, and setData reads the same board flag, to
 * pick the display that onPreLoad created.
 */
package com.sylatro.android.pages.photo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sylatro.android.controllers.PhotoController;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.Photo;
import com.sylatro.android.pages.photo.displays.CategoryStandard;
import com.sylatro.android.pages.photo.displays.PhotoStandard;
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
	 * Index into M4App.boards from the "position" query value, defaulting to 0. It selects the
	 * board's map, icon, theme and display type, and is forwarded to opened pages as
	 * "board_position", the key Cates reads as its board index.
	 */
	private int index = 0;
	private View noContent = null;
	/**
	 * onPreLoad creates only the display that matches the board's "has_category" flag; the other
	 * one stays null.
	 */
	private PhotoStandard listStandard = null;
	private CategoryStandard categoryStandard = null;

	/**
	 * Adds the tapped position and this board's index to the item's uri, so board 2, position 0
	 * and "x/nodes/7" give "x/nodes/7?position=0&board_position=2". With categories the uri is
	 * opened as is, without the data map. Otherwise "/nodes/" becomes "/preview/" and the data map
	 * is passed along. The category check reads the response data, not M4App.boards.
	 */
	private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
			if (position < items.size()) {
				HashMap<String, Object> item = items.get(position);
				if (item != null) {
					String uri = (String) item.get("uri");
					uri += "?position=" + position + "&board_position=" + index;

					if ((Boolean) response.getData().get("has_category")) {//板块下有分类目录
						Dispatcher.direct(context, uri);
					} else {
						uri = uri.replace("/nodes/", "/preview/");
						Dispatcher.direct(context, uri, response.getData());
					}
				}
			}
		}
	};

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
	 * Sets the back image and applies the same 88 dip top padding as the header image height used
	 * in setStyle. The context must be a Base.
	 */
	private void init() {//返回按钮图片
		((Base) context).header_left.setImageResource(R.drawable.back_index);
		((Base) context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);
	}

	/**
	 * The "has_category" flag comes from M4App.boards for the same index as in onPreLoad, so it
	 * selects the display that was created. The other display is null.
	 */
	@Override//显示数据
	public void setData(Response response) {
		if (response.getData() != null) {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
			noContent.setVisibility(items != null && items.size() > 0? View.GONE : View.VISIBLE);//无内容显示

			//列表显示
			if ((Boolean) M4App.boards.get(index).get("has_category")) {//板块下有分类目录
				categoryStandard.setData(items);
			} else {
				listStandard.setData(items);
			}

			//标题显示
			String from = response.getRequest().getQuery().get("from");
			if (from == null || "sylatro".equals(from)) {
				((Base) context).header_center.setText((String) response.getData().get("title"));
			}
		}
	}

	/**
	 * Every theme key is the prefix plus a suffix, so "list" and "_header_text" make
	 * "list_header_text". Colours and transparency always apply; image backgrounds apply only when
	 * DownLoadStyleService.isSameWo accepts the request's number. A colour of 0 is fully
	 * transparent. An index outside the board list, or a null board entry, leaves the look
	 * unchanged.
	 */
	@Override
	public void setStyle(Response response) {
		if (index > -1 && index < M4App.boards.size() && M4App.boards.get(index) != null) {
			//列表布局的source type前缀
			String prefix = "list";
			
			//设置cate_header style
			String id = (String) M4App.boards.get(index).get("id");
			if ("hidden".equals(M4App.themes.get(id).get(prefix + "_header_text"))) {
				((Base) context).header_center.setVisibility(View.GONE);
			}

			((Base) context).header_center.setTextColor(Color.parseColor(M4App.themes.get(id).get(prefix + "_header_text_color")));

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
			
			if (DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum())) {//是否是壹我
				if ("image".equals(M4App.themes.get(id).get(prefix + "_header_background"))) {
					((Base) context).header_background.loadImg(M4App.themes.get(id).get(prefix + "_header_background_image"), Util.getScreenWidth(context), 88);
					if (M4App.themes.get(id).get(prefix + "_header_background_image") != null) {
						((Base) context).header_background.setBackgroundColor(0);
					}
				}
				if ("image".equals(M4App.themes.get(id).get(prefix + "_view_background"))) {
					((Base) context).section_background.loadImg(M4App.themes.get(id).get(prefix + "_view_background_image"), Util.getScreenWidth(context), 88);
					if (M4App.themes.get(id).get(prefix + "_view_background_image") != null) {
						((Base) context).section_background.setBackgroundColor(0);
					}
				}
			} 
		}
	}

	@Override//初始化数据
	public void onPreLoad(Response response) {
		this.response = response;
		GeneralTips.getInstance(context).showLoading("加载中...", 30000);

		// Integer.parseInt throws NumberFormatException for non-numeric text. The value must be a
		// valid index into M4App.boards, since the board map below is read with it directly.
		if (response.getRequest().getQuery().get("position") != null) {
			index = Integer.parseInt(response.getRequest().getQuery().get("position"));
		}

		//添加无内容tips
		noContent = ((Base) context).inflater.inflate(R.layout.board_no_content_tips, null);
		AsyncImageView boardIcon = (AsyncImageView) noContent.findViewById(R.id.board_icon);
		int boardIconSize = boardIcon.getLayoutParams().width;
		boardIcon.setImageGray();
		boardIcon.setImageAlpha(150);
		// The icon URL ends with the pixel width, so width 120 gives "<picture>/120", and the same
		// value is the requested size.
		boardIcon.loadImg(M4App.boards.get(index).get("picture") + "/" + boardIconSize, boardIconSize, boardIconSize);
		addView(noContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		//添加列表显示
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if ((Boolean) M4App.boards.get(index).get("has_category")) {//板块下有分类目录
			categoryStandard = new CategoryStandard(context);
			categoryStandard.setOnItemClickListener(onClick);
			categoryStandard.setLayoutParams(params);
			addView(categoryStandard);
		} else {//板块下没有分类目录
			listStandard = new PhotoStandard(context);
			listStandard.setOnItemClickListener(onClick);
			listStandard.setLayoutParams(params);
			addView(listStandard);
		}
		// The board's own map becomes the response data, so "id" and "has_category" come from the
		// board entry, and "items" is put into it below.
		this.response.setData(M4App.boards.get(index));

		//加载本地数据
		String itemFix = "/nodes";
		if ((Boolean) this.response.getData().get("has_category")) {//板块下有分类目录
			itemFix = "/categories";
		}
		String api = "/v2/objects/" + this.response.getData().get("id") + itemFix;
		String json = new Photo(null).getLocalData(this.response, ApiLoader.composeApi(api));
		this.response.getData().put("items", PhotoController.parseIndexData(response, Util.toJSON(json)));
		// Local content shows at once; onLoadComplete repeats styling and binding with the newer
		// response.
		setStyle(this.response);//样式显示
		setData(this.response);//数据显示
	}

	@Override
	public void onLoadProgress(long time) {}

	@Override//网络刷新
	public void onLoadComplete(Response response) {
		this.response = response;
		setStyle(response);
		setData(response);

		GeneralTips.getInstance(context).hide();//隐藏加载提示

		//无内容显示
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
		// setData has already toggled the outer empty-state view. The inner "no_content" view is
		// shown only here and is never hidden again by this class.
		if (items == null || items.size() == 0) {
			noContent.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadError(Http.ErrorCode errorCode) {}

	@Override
	public void onLoadTimeout(int timeout) {}
}
