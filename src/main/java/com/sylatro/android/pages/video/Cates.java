/*
 * Shows one category of a video board as a list. onPreLoad reads position and board_position from
 * the request query, builds a no-content placeholder and a VideoStandard list, and, when the
 * request carries no extra, fills the response from locally cached category and node data.
 * setStyle applies the board's theme to the host Base's shared header and section views, and
 * setData hands the items to the list and may set the header title. onLoadComplete repeats both
 * with the loaded response. onPreLoad must run first, because it creates noContent and standard
 * and stores the response that item clicks read.
 */
package com.sylatro.android.pages.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.sylatro.android.controllers.VideoController;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.Video;
import com.sylatro.android.pages.video.displays.VideoStandard;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Cates extends LinearLayout implements Page
{
    private Context context = null;
    private Response response = null;
    /**
     * Index into M4App.boards, parsed from the query's board_position; it is range-checked before
     * every use.
     */
    private int board_index = 0;
    /**
     * Parsed from the query's position value.
     */
    private int index = 0;
    private View noContent = null;
    private VideoStandard standard = null;

    public Cates(Context context) 
    {
        super(context);
        this.context = context;
        init();
    }
    
    public Cates(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public Cates(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }
    
    /**
     * Called by every constructor, so the context must already be a Base; it gives the host's
     * section a top padding of 88 dp converted to pixels.
     */
    private void init()
    {
        ((Base)context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setData(Response response)
    {
        // Needs noContent and standard from onPreLoad. The placeholder shows when items is null or
        // empty, and the list receives items either way.
        if(response.getData() != null)
        {
            // Items are a list of string-keyed maps stored under "items" in the response data.
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)response.getData().get("items");
            noContent.setVisibility(items == null || items.size()<=0?View.VISIBLE:View.GONE);
            standard.setData(items);
            String from = response.getRequest().getQuery().get("from");
            // The header title is replaced only when "from" is absent or "sylatro". Any other source
            // keeps the current title.
            if(from == null || "sylatro".equals(from))
            {
                ((Base)context).header_center.setText((String)response.getData().get("title"));
            }
        }
    }
    
    @Override
    public void setStyle(Response response) 
    {
        // An out-of-range board_index leaves the header and section styling as they were.
        if(board_index>-1 && board_index<M4App.boards.size())
        {
            // The board's id is the key into M4App.themes. Every theme value read below is a
            // string.
            String boardId = (String)M4App.boards.get(board_index).get("id");
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // list_header_text_color must hold a valid color such as "#RRGGBB".
            if("hidden".equals(M4App.themes.get(boardId).get("list_header_text")))
            {//글자 미표시
                ((Base)context).header_center.setVisibility(View.GONE);
            }
            ((Base)context).header_center.setTextColor(Color.parseColor(M4App.themes.get(boardId).get("list_header_text_color")));//글자 색상 표시
            
            // Header background mode is "color", "transparent" or "image". Image is handled
            // further down, and any other value leaves the header unchanged.
            if("color".equals(M4App.themes.get(boardId).get("list_header_background")))
            {//색상 표시
                ((Base)context).header_background.setImageColor(M4App.themes.get(boardId).get("list_header_background_color"), 1, 1);
            }
            else if("transparent".equals(M4App.themes.get(boardId).get("list_header_background")))
            {//투명 표시
                ((Base)context).header_background.setImageDrawable(null);
                ((Base)context).header_background.setBackgroundDrawable(null);
            }
            
            if("color".equals(M4App.themes.get(boardId).get("list_view_background")))
            {//색상 표시
                ((Base)context).section_background.setImageColor(M4App.themes.get(boardId).get("list_view_background_color"), 1, 1);
            }
            else if("transparent".equals(M4App.themes.get(boardId).get("list_view_background")))
            {//투명 표시
                ((Base)context).section_background.setImageDrawable(null);
                ((Base)context).section_background.setBackgroundDrawable(null);
            }
            
            // Image backgrounds load only when the request's sylatro number matches the downloaded
            // style. Color and transparent settings apply regardless.
            if(DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum()))
            {
                if("image".equals(M4App.themes.get(boardId).get("list_header_background")))
                {//그림 표시
                    ((Base)context).header_background.loadImg(M4App.themes.get(boardId).get("list_header_background_image"), Util.getScreenWidth(context), 88);
                    // With an image path present, the background color is set to fully transparent
                    // (alpha 0), so only the image shows.
                    if(M4App.themes.get(boardId).get("list_header_background_image")!=null)
                    {
                        ((Base)context).header_background.setBackgroundColor(0X00000000);
                    }
                }
                
                // Same image handling for the list area, using the list_view_background keys.
                if("image".equals(M4App.themes.get(boardId).get("list_view_background")))
                {//배경 그림 표시
                    ((Base)context).section_background.loadImg(M4App.themes.get(boardId).get("list_view_background_image"), Util.getScreenWidth(context), 88);
                    if(M4App.themes.get(boardId).get("list_view_background_image")!=null)
                    {
                        ((Base)context).section_background.setBackgroundColor(0X00000000);
                    }
                }
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onPreLoad(Response response)
    {
        // Kept in a field so the click listener and the local-data loaders below can read it.
        this.response = response;
        GeneralTips.getInstance(context).showLoading("加载中...", 30000);
        // Integer.parseInt throws NumberFormatException on a non-numeric value, so both query
        // values must be plain integers.
        if(response.getRequest().getQuery().get("position") != null)
        {
            index = Integer.parseInt(response.getRequest().getQuery().get("position"));
        }
        
        if(response.getRequest().getQuery().get("board_position") != null)
        {
            board_index = Integer.parseInt(response.getRequest().getQuery().get("board_position"));
        }
        
        // The placeholder is inflated without a parent and added before the list, both at
        // MATCH_PARENT.
        noContent = ((Base)context).inflater.inflate(R.layout.board_no_content_tips, null);
        AsyncImageView boardIcon = (AsyncImageView)noContent.findViewById(R.id.board_icon);
        // The icon's layout width serves both as the image size and as the suffix of its URL.
        int boardIconSize = boardIcon.getLayoutParams().width;
        boardIcon.setImageGray();
        boardIcon.setImageAlpha(150);
        // The icon URL is the board picture with the icon's pixel width appended, for example
        // ".../pic/120" when the width is 120. The icon loads only when board_index is inside the
        // board list, as in setStyle.
        if(board_index>-1 && board_index<M4App.boards.size())
        {
            boardIcon.loadImg(((String)M4App.boards.get(board_index).get("picture"))+"/"+boardIconSize, boardIconSize, boardIconSize);
        }
        addView(noContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        standard = new VideoStandard(context);
        standard.setOnItemClickListener(onClick);
        standard.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(standard);
        
        // Without an extra, data comes from the local cache. For section id 7, the category map is
        // read from "/v2/objects/category/7", and its "items" come from
        // "/v2/objects/category/7/nodes" parsed by VideoController.parseCatesData; both paths pass
        // through ApiLoader.composeApi. With an extra, the response data is used as given.
        if(response.getRequest().getExtra()==null)
        {
            Category category = new Category(null);
            category.applyData(Util.toJSON(category.getLocalData(this.response, ApiLoader.composeApi("/v2/objects/category/"+response.getRequest().getSectionId()))));
            HashMap<String, Object> data = category.exportDataMap();
            data.put("items", VideoController.parseCatesData(Util.toJSON(new Video(null).getLocalData(this.response, ApiLoader.composeApi("/v2/objects/category/"+response.getRequest().getSectionId()+"/nodes")))));
            this.response.setData(data);
        }
        // Styling and data are applied now from the cached content, and onLoadComplete applies
        // them again with the loaded response.
        setStyle(this.response);
        setData(this.response);
    }

    @Override
    public void onLoadProgress(long time)
    {
        
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadComplete(Response response)
    {
        // Replaces the stored response so later clicks index into the loaded items.
        this.response = response;
        setStyle(response);
        setData(response);
        // Hides the loading tip that onPreLoad showed.
        GeneralTips.getInstance(context).hide();
        ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)response.getData().get("items");
        // An empty or missing list also reveals the no_content child inside the placeholder.
        if(items == null || items.size() == 0)
        {
            noContent.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadError(Http.ErrorCode errorCode)
    {
        
    }

    @Override
    public void onLoadTimeout(int timeout) 
    {
        
    }
    
    @SuppressWarnings("unchecked")
    private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id)
        {
            // Reads items from the stored response, not from the adapter, so positions must match
            // the list last passed to setData.
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)response.getData().get("items");
            // A position past the end of the list is ignored.
            if(position<items.size())
            {
                HashMap<String, Object> item = items.get(position);
                if(item != null)
                {
                    // For an item uri ".../nodes/42" clicked at position 3, the target becomes
                    // ".../preview/42?position=3". The current data map is passed along with it.
                    String uri = (String)item.get("uri")+"?position="+position;
                    uri = uri.replace("/nodes/", "/preview/");
                    Dispatcher.direct(context, uri, response.getData());
                }
            }
        }
    };
}
