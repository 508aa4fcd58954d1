/*
 * Shows the articles of one category inside a board, as a slider or as a standard list picked from
 * the board's list_view setting. onPreLoad parses the board and item positions, builds an
 * empty-state view and the display, fills the response from locally cached category and node data
 * when the request carries no extra, then applies style and data; onLoadComplete reapplies them
 * with fresh data. The fragment query key marks use inside another page and skips the loading tip,
 * header styling and header title. Tapping an item dispatches to its uri with the position and
 * board index appended, passing the category data along.
 */
package com.sylatro.android.pages.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.controllers.ArticleController;
import com.sylatro.android.framework.action.Dispatcher;
import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Display;
import com.sylatro.android.framework.page.Page;
import com.sylatro.android.models.Article;
import com.sylatro.android.models.Category;
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.article.displays.ArticleSlider;
import com.sylatro.android.pages.article.displays.ArticleStandard;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.SliderView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Cates extends FrameLayout implements Page {

    /**
     * Cast to Base throughout for the shared header, section and inflater, so the context must be
     * a Base.
     */
    private Context context = null;
    /**
     * Latest response; itemClick reads its items, so it has to be replaced whenever new data is
     * shown.
     */
    private Response response = null;
    /**
     * Created only for the standard list; for the slider it stays null, which is why setData
     * checks it.
     */
    private TextView desc = null;
    /**
     * Index into M4App.boards from the board_position query value; -1 until onPreLoad parses it,
     * and setStyle does nothing while it is out of range.
     */
    private int board_index = -1;
    private int index = -1;
    /**
     * Built in onPreLoad; setData dereferences it, so setData must not run before onPreLoad.
     */
    private View noContent = null;
    private Display display = null;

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

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Pushes the section content 88 height-dip down so it starts below the header.
     */
    private void init() {
        ((Base) context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);

    }

    public void setData(Response response) {
        if (response.getData() != null) {
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
            // A missing or empty items list shows the empty-state view and hides nothing else; the
            // display still receives the list, even when null.
            noContent.setVisibility((data == null || data.size() <= 0) ? View.VISIBLE : View.GONE);
            display.setData(data);
            // 2、设置描述
            if (desc != null) {
                // Without a description the text view is hidden, so no empty padded block appears
                // above the list.
                if (response.getData().get("description") != null) {
                    desc.setVisibility(VISIBLE);
                    desc.setText((String) response.getData().get("description"));
                } else {
                    desc.setVisibility(GONE);
                }
            }
            //设置header
            if (response.getData() != null && response.getRequest().getQuery().get("fragment") == null) {//如果作为fragment模板使用,无需加载header
                // Reads the from query value, which decides whether the header title is replaced
                // below.
                String from = response.getRequest().getQuery().get("from");
                // Only a missing "from" or "sylatro" sets the title; any other source keeps its
                // header text.
                if (from == null || "sylatro".equals(from)) {
                    ((Base) context).header_center.setText((String) response.getData().get("title"));
                }
            }
        }
    }
    /**
     * Applies the board's theme values keyed with the list_ prefix from M4App.themes, looked up by
     * the board id; nothing happens unless board_index is within the board list.
     */
    public void setStyle(Response response) {
        if (board_index > -1 && board_index < M4App.boards.size()) {
            String id = (String) M4App.boards.get(board_index).get("id");
            //设置头部
            if ("hidden".equals(M4App.themes.get(id).get("list_header_text"))) ((Base) context).header_center.setVisibility(View.GONE);
            ((Base) context).header_center.setTextColor(Color.parseColor(M4App.themes.get(id).get("list_header_text_color")));
            // A color setting paints the header with that color; transparent clears both its image
            // and background so the section shows through.
            if ("color".equals(M4App.themes.get(id).get("list_header_background"))) ((Base) context).header_background.setImageColor(M4App.themes.get(id).get("list_header_background_color"), 1, 1);
            else if ("transparent".equals(M4App.themes.get(id).get("list_header_background"))) {((Base) context).header_background.setImageDrawable(null);((Base) context).header_background.setBackgroundDrawable(null);}
            if ("color".equals(M4App.themes.get(id).get("list_view_background"))) ((Base) context).section_background.setImageColor(M4App.themes.get(id).get("list_view_background_color"), 1, 1);
            else if ("transparent".equals(M4App.themes.get(id).get("list_view_background"))) {((Base) context).section_background.setImageDrawable(null);((Base) context).section_background.setBackgroundDrawable(null);}
            // Theme background images are loaded only when the request's sylatro number matches the
            // one whose style was downloaded; color and transparent settings apply either way.
            if (DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum()) ) {
                if ("image".equals(M4App.themes.get(id).get("list_header_background"))) {
                    ((Base) context).header_background.loadImg(M4App.themes.get(id).get("list_header_background_image"), Util.getScreenWidth(context), 88);
                    // Once an image is requested, the background is set fully transparent so only
                    // the image shows.
                    if (M4App.themes.get(id).get("list_header_background_image") != null) ((Base) context).header_background.setBackgroundColor(0x00000000);
                }
                if ("image".equals(M4App.themes.get(id).get("list_view_background"))) {
                    ((Base) context).section_background.loadImg(M4App.themes.get(id).get("list_view_background_image"), Util.getScreenWidth(context), 88);
                    if (M4App.themes.get(id).get("list_view_background_image") != null) ((Base) context).section_background.setBackgroundColor(0x00000000);
                }
            }

            // The back icon loads asynchronously at 88 dip square; the listener swaps it into the
            // header's left button when it arrives.
            if (M4App.themes.get(id).get("list_backward_icon") != null) ImageLoader.get(M4App.themes.get(id).get("list_backward_icon"), null, Util.dipToPx(context, 88), Util.dipToPx(context, 88), new ImageLoader.OnLoadListener() {
                public void onLoaded(BitmapDrawable bitmapDrawable) {
                    ((Base) context).header_left.setImageDrawable(bitmapDrawable);
                }
            });
        }
    }
    public void onPreLoad(Response response) {
        this.response = response;
        if (response.getRequest().getQuery().get("fragment") == null) GeneralTips.getInstance(context).showLoading("加载中...", 30000);//如果作为fragment模板,无需提示加载
        // board_position must be parsed before the board lookups below, which index M4App.boards
        // with it.
        if (response.getRequest().getQuery().get("board_position") != null) board_index = Integer.parseInt(response.getRequest().getQuery().get("board_position"));
        if (response.getRequest().getQuery().get("position") != null)  index = Integer.parseInt(response.getRequest().getQuery().get("position"));

        //1、先添加显示“无内容”的提示界面
        noContent = ((Base) context).inflater.inflate(R.layout.board_no_content_tips, null);
        // The icon's layout width is appended to the picture URL as a path segment, e.g. width 120
        // requests picture + "/120", at 120 by 120.
        AsyncImageView img = (AsyncImageView) noContent.findViewById(R.id.board_icon);
        int size  = img.getLayoutParams().width;
        img.setImageGray();
        img.setImageAlpha(150);
        img.loadImg(M4App.boards.get(board_index).get("picture") + "/" + size, size, size);
        // Added first with MATCH_PARENT on both sides, so the display added later sits above it in
        // the frame.
        addView(noContent, new LayoutParams(-1, -1));

        //2、如果有内容，则添加内容界面。默认情况下  添加标准图文列表    如果需要自定义排版  需自行定义
        String list_view = (String) M4App.boards.get(board_index).get("list_view");
        // Only simple_slider picks the slider; any other or missing list_view value falls back to
        // the standard list.
        if ("simple_slider".equals(list_view)) {//如果为轮播
            display = new ArticleSlider(context);
            ((ArticleSlider) display).setOnItemClickListener(sliderItemClick);
        } else {//默认的文字列表样式
            display = new ArticleStandard(context);
            ((ArticleStandard) display).setOnItemClickListener(onClick);

            // Inside another page the rows shrink to 112 and the icons to 80.
            if (response.getRequest().getQuery().get("fragment") != null)  {//如果作为fragment模板使用, 需要重新设置图片大小
                ((ArticleStandard) display).setRowHeight(112);
                ((ArticleStandard) display).setIconSize(80);
            }

            // 1、添加描述
            int layout_padding = Util.dipToPx(context, 15);
            String id = (String) M4App.boards.get(board_index).get("id");
            String desc_tx = M4App.themes.get(id).get("description_text");
            String desc_bg = M4App.themes.get(id).get("description_background");
            // Transparency is a percentage from 0 to 100, parsed as an int, so a non-numeric value
            // throws here.
            int desc_trans = Integer.parseInt(M4App.themes.get(id).get("description_background_transparency"));
            desc = new TextView(context);
            desc.setTextColor(Color.parseColor(desc_tx));
            desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            desc.setPadding(layout_padding, layout_padding, layout_padding, layout_padding);
            // Swaps the color's alpha for the theme's transparency: a six-digit color parses as
            // opaque, adding argb(alpha,0,0,0) and subtracting argb(255,0,0,0) replaces the FF
            // alpha. For #FF0000 and 50, alpha is 50*255/100 = 127, giving 0x7FFF0000.
            desc.setBackgroundColor(Color.parseColor(desc_bg) + Color.argb(desc_trans * 255 / 100, 0, 0, 0) - Color.argb(255, 0, 0, 0));
            LinearLayout desc_wrap = new LinearLayout(context);
            // Full width, wrapped height, so the description sits as a header row above the list
            // items.
            desc_wrap.addView(desc, new LinearLayout.LayoutParams(-1,  -2));
            ((ArticleStandard) display).addHeaderView(desc_wrap);

        }

        ((View) display).setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -1));
        // The display learns the board index so it can look up the board's own settings.
        display.setBoardIndex(board_index);
        addView((View) display);

        //3、如果为本地曾经缓存过数据，则直接从本地取数据
        if (response.getRequest().getExtra() == null) {
            Category category = new Category(null);
            String data = category.getLocalData(this.response, ApiLoader.composeApi("/v2/objects/category/" +  response.getRequest().getSectionId()));
            category.applyData(Util.toJSON(data));
            HashMap<String, Object> category_data = category.exportDataMap();

            data = new Article(null).getLocalData(this.response, ApiLoader.composeApi("/v2/objects/category/" +  this.response.getRequest().getSectionId() + "/nodes"));
            ArrayList<HashMap<String, Object>> article_data = ArticleController.parseCatesData(Util.toJSON(data));
            // setData and itemClick both read the list from the items key of this map.
            category_data.put("items", article_data);
            this.response.setData(category_data);
        }
        // Style runs before data here, so header colors are set before the title text is filled
        // in.
        if (response.getRequest().getQuery().get("fragment") == null) setStyle(this.response);//如果作为fragment模板使用,无需重置样式
        setData(this.response);
    }

    public void onLoadComplete(Response response) {
        this.response = response;
        if (response.getRequest().getQuery().get("fragment") == null) {//如果作为fragment模板使用,无需重置样式
            setStyle(this.response);
            GeneralTips.getInstance(context).hide();
        }
        setData(this.response);
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
        // An empty reply also shows the no_content child inside the empty-state view, which the
        // cached pass leaves as laid out.
        if (data == null || data.size() == 0) noContent.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }

    public void onLoadProgress(long progress) {

    }
    public void onLoadTimeout(int timeout) {

    }
    public void onLoadError(Http.ErrorCode errorCode) {

    }

    /**
     * Slider taps and list taps both end in itemClick with the tapped position.
     */
    private SliderView.OnItemClickListener sliderItemClick = new SliderView.OnItemClickListener() {
        public void onItemClick(ViewGroup parent, View view, int position) {
            itemClick(position);
        }
    };
    private AdapterView.OnItemClickListener onClick = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            itemClick(position);
        }
    };
    /**
     * Looks up the tapped item, appends position and board_position to its uri and dispatches with
     * the category data as extra; e.g. position 2 on board 0 sends uri +
     * "?position=2&board_position=0". Positions at or past the list size are ignored.
     */
    private void itemClick(int position) {
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
        if (position < data.size()) {
            HashMap<String, Object> item = data.get(position);
            if (item != null) {
                String uri = item.get("uri") + "?position=" + position + "&board_position=" +board_index;
                Dispatcher.direct(context, uri, response.getData());
            }
        }
    }
}
