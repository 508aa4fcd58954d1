/*
 * Shows a board's top page. onPreLoad reads the board index from the query's position, makes that
 * board's map from M4App.boards the response data, and creates a CategoryStandard when the board's
 * has_category is true, or a VideoStandard otherwise. It then fills "items" from the locally
 * cached /categories or /nodes list, parsed by VideoController.parseIndexData, and calls setStyle
 * and setData; onLoadComplete repeats both with the loaded response. setStyle picks theme keys
 * with a "category" or "list" prefix by the same flag. Clicks either open category URIs directly
 * or rewrite node URIs to preview pages, adding position and board_position.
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
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.Video;
import com.sylatro.android.pages.video.displays.CategoryStandard;
import com.sylatro.android.pages.video.displays.VideoStandard;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Index extends LinearLayout implements Page
{
    private Context context = null;
    private Response response = null;
    /**
     * Board index into M4App.boards, from the query's position. Clicks forward it as
     * board_position, the value Cates reads into its board_index.
     */
    private int index = 0;
    private View noContent = null;
    /**
     * Only one of the two displays is created, chosen by has_category in onPreLoad; the other
     * stays null.
     */
    private VideoStandard listStandard = null;
    private CategoryStandard categoryStandard = null;

    public Index(Context context) 
    {
        super(context);
        this.context = context;
        init();
    }
    
    public Index(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        this.context = context;
        init();
    }

    public Index(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    @Override
    protected void onDetachedFromWindow() 
    {
        super.onDetachedFromWindow();
    }
    
    /**
     * Runs from every constructor, so the context must be a Base. It sets the back icon and gives
     * the section 88 dp of top padding.
     */
    private void init()
    {
        ((Base)context).header_left.setImageResource(R.drawable.back_index);
        ((Base)context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void setData(Response response)
    {
        if(response.getData() != null)
        {
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)response.getData().get("items");
            noContent.setVisibility(items == null || items.size()<=0?View.VISIBLE:View.GONE);
            // This branch must follow the same has_category choice as onPreLoad, because only the
            // matching display exists.
            if((Boolean)M4App.boards.get(index).get("has_category"))
            {//有分组
                categoryStandard.setData(items);
            }
            else
            {
                listStandard.setData(items);
            }
            
            // The title is set only when "from" is absent or "sylatro"; other sources keep the
            // current header text.
            String from = response.getRequest().getQuery().get("from");
            if(from == null || "sylatro".equals(from))
            {
                ((Base)context).header_center.setText((String)response.getData().get("title"));
            }
        }
    }
    
    @Override
    public void setStyle(Response response) 
    {
        // An out-of-range index or a null board entry leaves the styling as it was.
        if(index>-1 && index<M4App.boards.size() && M4App.boards.get(index)!=null)
        {
            String id = (String)M4App.boards.get(index).get("id");
            String prefix = "list";
            // The prefix selects the theme keys. With has_category true, text color is read from
            // "category_header_text_color"; otherwise from "list_header_text_color".
            if(M4App.boards.get(index).get("has_category") != null && (Boolean)M4App.boards.get(index).get("has_category") == true)
            {
                prefix="category";
            }
            
            // Color.parseColor throws IllegalArgumentException on an unparseable string, so the
            // chosen text color key must hold a valid color.
            if("hidden".equals(M4App.themes.get(id).get(prefix+"_header_text")))
            {//글자 미표시
                ((Base)context).header_center.setVisibility(View.GONE);
            }
            ((Base)context).header_center.setTextColor(Color.parseColor(M4App.themes.get(id).get(prefix+"_header_text_color")));//글자 색상 표시
            
            // Header mode is "color", "transparent" or "image". Image is applied only in the
            // sylatro-number branch below, and any other value leaves the header unchanged.
            if("color".equals(M4App.themes.get(id).get(prefix+"_header_background")))
            {//색상 표시
                ((Base)context).header_background.setImageColor(M4App.themes.get(id).get(prefix+"_header_background_color"), 1, 1);
            }
            else if("transparent".equals(M4App.themes.get(id).get(prefix+"_header_background")))
            {//투명 표시
                ((Base)context).header_background.setImageDrawable(null);
                ((Base)context).header_background.setBackgroundDrawable(null);
            }
            
            if("color".equals(M4App.themes.get(id).get(prefix+"_view_background")))
            {//색상 표시
                ((Base)context).section_background.setImageColor(M4App.themes.get(id).get(prefix+"_view_background_color"), 1, 1);
            }
            else if("transparent".equals(M4App.themes.get(id).get(prefix+"_view_background")))
            {//투명 표시
                ((Base)context).section_background.setImageDrawable(null);
                ((Base)context).section_background.setBackgroundDrawable(null);
            }
            
            // Image backgrounds apply only when the request's sylatro number matches the downloaded
            // style.
            if(DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum()))
            {
                if("image".equals(M4App.themes.get(id).get(prefix+"_header_background")))
                {//그림 표시
                    ((Base)context).header_background.loadImg(M4App.themes.get(id).get(prefix+"_header_background_image"), Util.getScreenWidth(context), 88);
                    // When an image path exists, the background color is cleared to fully
                    // transparent (alpha 0) so the loaded image shows alone.
                    if(M4App.themes.get(id).get(prefix+"_header_background_image")!=null)
                    {
                        ((Base)context).header_background.setBackgroundColor(0X00000000);
                    }
                }
                
                if("image".equals(M4App.themes.get(id).get(prefix+"_view_background")))
                {//배경 그림 표시
                    ((Base)context).section_background.loadImg(M4App.themes.get(id).get(prefix+"_view_background_image"), Util.getScreenWidth(context), 88);
                    if(M4App.themes.get(id).get(prefix+"_view_background_image")!=null)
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
        this.response = response;
        // The loading tip stays up until onLoadComplete hides it.
        GeneralTips.getInstance(context).showLoading("加载中...", 30000);
        if(response.getRequest().getQuery().get("position") != null)
        {
            index = Integer.parseInt(response.getRequest().getQuery().get("position"));
        }
        
        // The placeholder is inflated without a parent and added before the chosen display, both
        // at MATCH_PARENT.
        noContent = ((Base)context).inflater.inflate(R.layout.board_no_content_tips, null);
        AsyncImageView boardIcon = (AsyncImageView)noContent.findViewById(R.id.board_icon);
        int boardIconSize = (int) boardIcon.getLayoutParams().width;
        boardIcon.setImageGray();
        boardIcon.setImageAlpha(150);
        // The icon URL is the board picture plus "/" and the icon's layout width. For example, a
        // width of 96 gives ".../96".
        boardIcon.loadImg(((String)M4App.boards.get(index).get("picture"))+"/"+boardIconSize, boardIconSize, boardIconSize);
        addView(noContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        if((Boolean)M4App.boards.get(index).get("has_category"))
        {//有分组
            categoryStandard = new CategoryStandard(context);
            categoryStandard.setOnItemClickListener(onClick);
            categoryStandard.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(categoryStandard);
        }
        else
        {
            listStandard = new VideoStandard(context);
            listStandard.setOnItemClickListener(onClick);
            listStandard.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(listStandard);
        }
        
            // The board's own map becomes the response data, so id, title and has_category are
            // read from it below and in setData.
            this.response.setData(M4App.boards.get(index));
            String itemFix = "/nodes";
            if((Boolean)this.response.getData().get("has_category"))
            {//有分组
                itemFix = "/categories";
            }
            
            // For board id "12", the cached list is read from "/v2/objects/12/nodes", or from
            // "/v2/objects/12/categories" when the board has categories.
            String api = "/v2/objects/"+this.response.getData().get("id")+itemFix;
            String json = new Video(null).getLocalData(this.response, ApiLoader.composeApi(api));
            this.response.getData().put("items", VideoController.parseIndexData(response, Util.toJSON(json)));
        
        // The argument is the same object as this.response, which now holds the board map and its
        // items.
        setStyle(response);
        setData(response);
    }

    @Override
    public void onLoadProgress(long time)
    {
        
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadComplete(Response response)
    {
        this.response = response;
        setStyle(response);
        setData(response);
        // Hides the loading tip; an empty or missing list also reveals the no_content child of the
        // placeholder.
        GeneralTips.getInstance(context).hide();
        ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)response.getData().get("items");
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
            // Items come from the stored response, so positions must match the list last given to
            // setData.
            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>)response.getData().get("items");
            if(position<items.size())
            {
                HashMap<String, Object> item = items.get(position);
                if(item != null)
                {
                    String uri = (String)item.get("uri");
                    // Example: an item at position 2 on board 0 gets
                    // "?position=2&board_position=0" appended.
                    uri += "?position="+position+"&board_position="+index;
                    // Category URIs are dispatched unchanged. Node URIs have "/nodes/" turned into
                    // "/preview/" and carry the board data with them.
                    if((Boolean)response.getData().get("has_category"))
                    {//有分组
                        Dispatcher.direct(context, uri);
                    }
                    else
                    {
                        uri = uri.replace("/nodes/", "/preview/");
                        Dispatcher.direct(context, uri, response.getData());
                    }
                    
                }
            }
        }
    };
}
