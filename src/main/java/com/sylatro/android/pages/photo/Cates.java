/*
 * Shows one category's photos as a list page. onPreLoad reads the board and position from the
 * request query and builds the empty-state view and a PhotoStandard list. When the request has no
 * extra, it also fills the response from locally stored category data, then calls setStyle and
 * setData. onLoadComplete repeats the styling and binding with the new response and hides the
 * loading tip. The click listener reads items from whichever response onPreLoad or onLoadComplete
 * stored last. setData needs onPreLoad to have run first, because noContent and standard are
 * created there.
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
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.Photo;
import com.sylatro.android.pages.photo.displays.PhotoStandard;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Cates extends LinearLayout implements Page{
	private Context context = null;
	/**
	 * Latest response stored by onPreLoad or onLoadComplete. Its data map holds "items" and
	 * "title" along with the category fields, and the whole map is forwarded when a photo is
	 * opened.
	 */
	private Response response = null;
	/**
	 * Index into M4App.boards taken from the "board_position" query value; it stays 0 when that
	 * value is absent. setStyle and the empty-state icon use it only when it lies inside the board
	 * list.
	 */
	private int board_index = 0;
	private int index = 0;
	private View noContent = null;
	private PhotoStandard standard = null;
	
	/**
	 * Opens the tapped photo. The item's "uri" gets a position parameter and its "/nodes/" segment
	 * becomes "/preview/", so "a/nodes/9" at position 3 becomes "a/preview/9?position=3". The
	 * whole data map goes along with it. Taps at a position past the end of the item list do
	 * nothing.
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
					uri += "?position=" + position;
					uri = uri.replace("/nodes/", "/preview/");
					Dispatcher.direct(context, uri, response.getData());
				}
			}
		}
	};
	
	public Cates(Context context) {
		super(context);
		this.context = context;
		init();
	}
	
	public Cates(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}
	
	public Cates(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Pushes the shared section down by 88 dip converted to pixels, the same 88 used as the header
	 * image height in setStyle. Every constructor calls this, so the context must be a Base.
	 */
	private void init() {
		((Base) context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);	
	}
	
	/**
	 * Shows the empty-state view only when "items" is null or empty, and hands the list, even a
	 * null one, to the display. A response without data changes nothing.
	 */
	@Override
	public void setData(Response response) {
		if (response.getData() != null) {
			@SuppressWarnings("unchecked")
			ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
			noContent.setVisibility(items!=null && items.size() > 0? View.GONE : View.VISIBLE);
			
			standard.setData(items);
			
			String from = response.getRequest().getQuery().get("from");
			// The title is set only when the request has no "from" value or "from" equals "sylatro";
			// other origins keep their current header text.
			if (from == null || "sylatro".equals(from)) {
				((Base) context).header_center.setText((String) response.getData().get("title"));
			}
		}
	}

	/**
	 * Applies the board's theme: header text colour and visibility, then the header and list
	 * backgrounds as a solid colour or cleared to transparent. A header hidden here is not made
	 * visible again by this method. Image backgrounds load only when DownLoadStyleService.isSameWo
	 * accepts the request's number. A non-null image URL also sets the background colour to 0,
	 * which is fully transparent. A board index outside the list leaves the current look
	 * unchanged.
	 */
	@Override
	public void setStyle(Response response) {
		if (board_index > -1 && board_index < M4App.boards.size()) {
			//设置cate_header style
			String boardId = (String) M4App.boards.get(board_index).get("id");
			((Base) context).header_center.setTextColor(Color.parseColor(M4App.themes.get(boardId).get("list_header_text_color")));
			if ("hidden".equals(M4App.themes.get(boardId).get("list_header_text"))) {
				((Base) context).header_center.setVisibility(View.GONE);
			}
			
			if ("color".equals(M4App.themes.get(boardId).get("list_header_background"))) {
				((Base) context).header_background.setImageColor(M4App.themes.get(boardId).get("list_header_background_color"), 1, 1);
			} else if ("transparent".equals(M4App.themes.get(boardId).get("list_header_background"))) {
				((Base) context).header_background.setImageDrawable(null);
				((Base) context).header_background.setBackgroundDrawable(null);
			}
			
			if ("color".equals(M4App.themes.get(boardId).get("list_view_background"))) {
				((Base) context).section_background.setImageColor(M4App.themes.get(boardId).get("list_view_background_color"), 1, 1);
			} else if ("transparent".equals(M4App.themes.get(boardId).get("list_view_background"))) {
				((Base) context).section_background.setImageDrawable(null);
				((Base) context).section_background.setBackgroundDrawable(null);
			}
			
			if (DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum())) {//是否是壹我
				if ("image".equals(M4App.themes.get(boardId).get("list_header_background"))) {
					((Base) context).header_background.loadImg(M4App.themes.get(boardId).get("list_header_background_image"), Util.getScreenWidth(context), 88);
					if (M4App.themes.get(boardId).get("list_header_background_image") != null) {
						((Base) context).header_background.setBackgroundColor(0);
					}
				}
				if ("image".equals(M4App.themes.get(boardId).get("list_view_background"))) {
					((Base) context).section_background.loadImg(M4App.themes.get(boardId).get("list_view_background_image"), Util.getScreenWidth(context), 88);
					if (M4App.themes.get(boardId).get("list_view_background_image") != null) {
						((Base) context).section_background.setBackgroundColor(0);
					}
				}
			}
		}
	}

	@Override
	public void onPreLoad(Response response) {
		this.response = response;
		
		// The tip stays up until onLoadComplete hides it.
		GeneralTips.getInstance(context).showLoading("加载中...", 30000);//加载提示
		
		//请求参数
		if (response.getRequest().getQuery().get("position") != null) {
			// Integer.parseInt throws NumberFormatException for a value that is not a whole
			// number; the same holds for "board_position" below.
			index = Integer.parseInt( response.getRequest().getQuery().get("position") );
		}
		if (response.getRequest().getQuery().get("board_position") != null) {
			board_index = Integer.parseInt(response.getRequest().getQuery().get("board_position"));
		}
		//noContent
		noContent = ((Base) context).inflater.inflate(R.layout.board_no_content_tips, null);
		AsyncImageView boardIcon = (AsyncImageView) noContent.findViewById(R.id.board_icon);
		int boardIconSize = boardIcon.getLayoutParams().width;
		boardIcon.setImageGray();
		boardIcon.setImageAlpha(150);
		// The icon URL ends with the pixel width, e.g. width 120 gives "<picture>/120"; the same
		// value is passed as the requested size. It loads only for a board in the list, as in
		// setStyle.
		if (board_index > -1 && board_index < M4App.boards.size())
			boardIcon.loadImg(M4App.boards.get(board_index).get("picture") + "/" + boardIconSize, boardIconSize, boardIconSize);
		addView(noContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		//列表加载
		standard = new PhotoStandard(context);
		standard.setOnItemClickListener(onClick);
		standard.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(standard);
		
		//加载本地数据
		if (response.getRequest().getExtra() == null) {
			Category category = new Category(null);
			category.applyData(Util.toJSON(category.getLocalData(this.response, ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId()))));
			HashMap<String, Object> data = category.exportDataMap();
			data.put("items", PhotoController.parseCatesData(Util.toJSON(new Photo(null).getLocalData(this.response, ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId() + "/nodes")))));
			this.response.setData(data);
		}
		// Styling and binding run now so local content shows at once; onLoadComplete repeats both
		// with the newer response.
		setStyle(this.response);
		setData(this.response);
	}

	@Override
	public void onLoadProgress(long time) {}

	@Override
	public void onLoadComplete(Response response) {
		this.response = response;
		setStyle(response);
		setData(response);
		
		GeneralTips.getInstance(context).hide();//加载提示
		
		//无内容显示
		@SuppressWarnings("unchecked")
		ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
		// setData has already toggled the outer empty-state view. Here its inner "no_content" view
		// is also shown, and nothing in this class hides it again.
		if (items == null || items.size() == 0) {
			noContent.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onLoadError(Http.ErrorCode errorCode) {}

	@Override
	public void onLoadTimeout(int timeout) {}	
}
