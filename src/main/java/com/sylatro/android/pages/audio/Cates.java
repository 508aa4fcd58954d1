/*
 * Shows an audio category page: a list of category items with a description header, a placeholder
 * for empty boards, and header and section backgrounds themed per board. onPreLoad must run first,
 * since it creates the placeholder, list and description views that setData reads, and it takes
 * position and board_position from the request query. When the request carries no extra, it fills
 * the response from locally stored category and node data before applying style and data.
 * onLoadComplete applies the loaded response the same way and hides the loading tip, and a tap on
 * an item dispatches its URI rewritten to the preview form.
 */
package com.sylatro.android.pages.audio;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.controllers.AudioController;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.Audio;
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.audio.displays.AudioStandard;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Cates extends LinearLayout implements Page {
  
  private Context context = null;
  /**
   * Kept so the click listener reads items from the latest response: the local one from onPreLoad
   * until onLoadComplete replaces it.
   */
  private Response response = null;
  private TextView desc = null;
  /**
   * Defaults to 0 when the query has no board_position, so index 0 is used for theming.
   */
  private int board_index = 0;
  private int index = 0;
  private View noContent = null;
  private AudioStandard standard = null;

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
   * Pushes the host Base's section content down by 88 height-dips, the same 88 passed as image
   * height in setStyle; the context must be a Base.
   */
  private void init() {
    ((Base)this.context).section.setPadding(0, Util.heightDipToPx(this.context, 88), 0, 0);
  }

  @Override
  public void setData(Response response) {
    // With no data map nothing changes, so the views keep whatever the previous call set.
    if(response.getData() != null) {
      
      ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
      // The placeholder shows for a null or empty list and hides otherwise; its inner no_content
      // view is shown separately in onLoadComplete.
      noContent.setVisibility(items == null || items.size() <= 0 ? VISIBLE : GONE);
      standard.setData(items);
      
      String from = response.getRequest().getQuery().get("from");
      // The page title is written only when no "from" value is given or it is "sylatro".
      if(from == null || "sylatro".equals(from)) {
        ((Base)context).header_center.setText((String) response.getData().get("title"));
      }
      
      if(response.getData().get("description") == null) {
        desc.setVisibility(GONE);
      } else {
        desc.setVisibility(VISIBLE);
        desc.setText((String) response.getData().get("description"));
      }
    }
  }

  @Override
  public void setStyle(Response response) {
    // board_index is checked here, as onPreLoad does for the board icon.
    if(board_index > -1 && board_index < M4App.boards.size()) {
      
      String boardId = (String) M4App.boards.get(board_index).get("id");
      
      // Only the exact value "hidden" hides the title; the text color below is applied regardless
      // and must parse as a color.
      if("hidden".equals(M4App.themes.get(boardId).get("list_header_text"))) {
        ((Base)context).header_center.setVisibility(View.GONE);
      }
      ((Base)context).header_center.setTextColor(Color.parseColor(M4App.themes.get(boardId).get("list_header_text_color")));
      
      // "color" fills the header with the theme color, "transparent" clears both image and
      // background, and other values leave the header untouched unless the image loading below
      // applies.
      if("color".equals(M4App.themes.get(boardId).get("list_header_background"))) {
        ((Base)context).header_background.setImageColor(M4App.themes.get(boardId).get("list_header_background_color"), 1, 1);
      } else if("transparent".equals(M4App.themes.get(boardId).get("list_header_background"))) {
        ((Base)context).header_background.setImageDrawable(null);
        ((Base)context).header_background.setBackgroundDrawable(null);
      }
      
      if("color".equals(M4App.themes.get(boardId).get("list_view_background"))) {
        ((Base)context).section_background.setImageColor(M4App.themes.get(boardId).get("list_view_background_color"), 1, 1);
      } else if("transparent".equals(M4App.themes.get(boardId).get("list_view_background"))) {
        ((Base)context).section_background.setImageDrawable(null);
        ((Base)context).section_background.setBackgroundDrawable(null);
      }
      
      // Image backgrounds load only when DownLoadStyleService.isSameWo accepts the request's
      // getSylatroNum value; the color and transparent settings above apply either way.
      if(DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum())) {
        if("image".equals(M4App.themes.get(boardId).get("list_header_background"))) {
          ((Base)context).header_background.loadImg(
              M4App.themes.get(boardId).get("list_header_background_image"), 
              Util.getScreenWidth(context), 
              88);
          // The transparent background is set only when an image URL exists, so a missing URL
          // keeps the existing background behind the header.
          if(M4App.themes.get(boardId).get("list_header_background_image")!=null){
            ((Base)context).header_background.setBackgroundColor(Color.TRANSPARENT);
          }
        }
        
        if("image".equals(M4App.themes.get(boardId).get("list_view_background"))) {
          ((Base)context).section_background.loadImg(
              M4App.themes.get(boardId).get("list_view_background_image"), 
              Util.getScreenWidth(context), 
              88);
          if(M4App.themes.get(boardId).get("list_view_background_image")!=null){
            ((Base)context).section_background.setBackgroundColor(Color.TRANSPARENT);
          }
        }
      }
    }
  }

  @Override
  public void onPreLoad(Response response) {
    this.response = response;
    // The loading tip stays until onLoadComplete hides it.
    GeneralTips.getInstance(context).showLoading("加载中...", 30000);
    
    if(response.getRequest().getQuery().get("position") != null) {
      // Integer.parseInt throws NumberFormatException for a non-numeric value, so position and
      // board_position must be plain integers such as "3".
      index = Integer.parseInt(response.getRequest().getQuery().get("position"));
    }
    
    if(response.getRequest().getQuery().get("board_position") != null) {
      board_index = Integer.parseInt(response.getRequest().getQuery().get("board_position"));
    }

    // Inflated without a parent and then added to this layout below; its size comes from the
    // LayoutParams given to addView.
    noContent = ((Base) context).inflater.inflate(R.layout.board_no_content_tips, null);
    AsyncImageView boardIcon = (AsyncImageView) noContent.findViewById(R.id.board_icon);
    // The icon is requested at its layout width in pixels for both dimensions and drawn gray at
    // alpha 150 out of 255.
    int boardIconSize = boardIcon.getLayoutParams().width;
    boardIcon.setImageGray();
    boardIcon.setImageAlpha(150);
    // The icon loads only for a board in the list, as in setStyle.
    if (board_index > -1 && board_index < M4App.boards.size())
      boardIcon.loadImg(M4App.boards.get(board_index).get("picture")+
          "/" + boardIconSize, boardIconSize, boardIconSize); 
    // The placeholder is added before the list, so it comes first in this layout.
    addView(noContent, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT));
    
    standard = new AudioStandard(context);
    standard.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    standard.setOnItemClickListener(onClick);
    addView(standard);

    int padding = Util.dipToPx(context, 15);
    desc = new TextView(context);
    desc.setTextColor(Color.WHITE);
    desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    desc.setPadding(padding, padding, padding, padding);
    desc.setBackgroundColor(Color.parseColor("#88000000"));
    LinearLayout descWrap = new LinearLayout(context);
    // The wrapper stays in the list as its header view even when desc is hidden.
    standard.addHeaderView(descWrap);
    descWrap.addView(desc, new LinearLayout.LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));

    // get local response data
    if(response.getRequest().getExtra() == null) {
      // For section id 42 this reads local data for "/v2/objects/category/42" into the page map,
      // and local data for "/v2/objects/category/42/nodes", parsed by AudioController, into its
      // "items" entry.
      Category category = new Category(null);
      category.applyData(Util.toJSON(category.getLocalData(this.response, 
          ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId()))));
      HashMap<String, Object> data = category.exportDataMap();
      data.put("items", AudioController.parseCatesData(Util.toJSON(new Audio(null).getLocalData(this.response, 
          ApiLoader.composeApi("/v2/objects/category/" + response.getRequest().getSectionId() + "/nodes")))));
      this.response.setData(data); 
    }
    // Style runs before data, so setData still writes the title text even when setStyle has hidden
    // header_center.
    setStyle(this.response);
    setData(this.response);
  }

  @Override
  public void onLoadComplete(Response response) {
    // Replacing the stored response makes later clicks use the loaded items instead of the local
    // ones.
    this.response = response;
    setStyle(response);
    setData(response);
    GeneralTips.getInstance(context).hide();
    ArrayList<HashMap<String, Object>> rootItems = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
    // The no_content message inside the placeholder appears only after the load completes with no
    // items, never from the local data in onPreLoad.
    if(rootItems == null || rootItems.size() == 0) {
      noContent.findViewById(R.id.no_content).setVisibility(VISIBLE);
    }
  }

  @Override
  public void onLoadProgress(long time) {
  }

  @Override
  public void onLoadTimeout(int timeout) {
  }

  @Override
  public void onLoadError(Http.ErrorCode errorCode) {
  }
  
  private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
      ArrayList<HashMap<String, Object>> items = (ArrayList< HashMap<String, Object> >) 
          response.getData().get("items");
      if(position < items.size()) {
        HashMap<String, Object> item = items.get(position);
        if(item != null) {
          // For item uri "/category/5/nodes/9" at position 2 this gives
          // "/category/5/preview/9?position=2"; every "/nodes/" occurrence is replaced.
          String uri = ((String) item.get("uri") + "?position=" + position)
              .replace("/nodes/", "/preview/");
          // The page's whole data map is passed along with the URI.
          Dispatcher.direct(context, uri, response.getData());
        }
      }
    }
  };
}
