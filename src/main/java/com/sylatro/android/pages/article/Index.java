/*
 * Shows a board's top-level listing, either its categories when has_category is set or its
 * articles, in a display chosen from the board's category_view or list_view value. onPreLoad takes
 * the board position from the query, builds the empty-state view and the display, seeds the
 * response with the board map plus locally cached items, then applies data and style;
 * onLoadComplete reapplies both with fresh data and hides the loading tip. Theme keys are read
 * with a category or list prefix picked from has_category. Tapping an item dispatches to its uri
 * with positions appended, passing the board data only for article lists.
 */
package com.sylatro.android.pages.article;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;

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
import com.sylatro.android.models.M4App;
import com.sylatro.android.pages.article.displays.ArticleSlider;
import com.sylatro.android.pages.article.displays.ArticleStandard;
import com.sylatro.android.pages.article.displays.CategoryCeiling;
import com.sylatro.android.pages.article.displays.CategoryCoverflow;
import com.sylatro.android.pages.article.displays.CategorySlider;
import com.sylatro.android.pages.article.displays.CategoryStandard;
import com.sylatro.android.services.DownLoadStyleService;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.SliderView;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

public class Index extends FrameLayout implements Page {

    private Context context = null;
    /**
     * Latest response; after onPreLoad its data is the board map with items added, and itemClick
     * reads both items and has_category from it.
     */
    private Response response = null;
    /**
     * Board position from the position query value; -1 until onPreLoad parses it, and setStyle
     * skips styling while it is out of range.
     */
    private int index = -1;
    /**
     * Built in onPreLoad; setData dereferences it, so setData must run after onPreLoad.
     */
    private View noContent = null;
    private Display display = null;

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

    /**
     * Sets the back icon and pads the section 88 height-dip down so content starts below the
     * header.
     */
    private void init() {
        ((Base) context).header_left.setImageResource(R.drawable.back_index);
        ((Base) context).section.setPadding(0, Util.heightDipToPx(context, 88), 0, 0);
    }

    public void setData(Response response) {
        if (response.getData() != null) {
            ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
            // A missing or empty items list shows the empty-state view; the display still gets the
            // list as given.
            noContent.setVisibility((data == null || data.size() <= 0) ? View.VISIBLE : View.GONE);
            display.setData(data);

            //设置header
            String from = response.getRequest().getQuery().get("from");
            // Only a missing "from" or "sylatro" overwrites the header title with the board title.
            if (from == null || "sylatro".equals(from)) ((Base) context).header_center.setText((String) response.getData().get("title"));
        }
    }
    /**
     * Styles the header, section and back icon from the board's theme in M4App.themes, looked up
     * by board id, when the index is in range and the board entry is not null.
     */
    public void setStyle(Response response) {
        if (index > -1 && index < M4App.boards.size() && M4App.boards.get(index) != null) {
            String id = (String) M4App.boards.get(index).get("id");
            String prefix = "list";
            // The prefix picks which theme keys apply, e.g. has_category true reads
            // category_header_text_color, while false or missing reads list_header_text_color.
            if (M4App.boards.get(index).get("has_category") != null && (Boolean) M4App.boards.get(index).get("has_category")) prefix = "category";

            //设置头部
            if ("hidden".equals(M4App.themes.get(id).get(prefix + "_header_text"))) ((Base) context).header_center.setVisibility(View.GONE);
            ((Base) context).header_center.setTextColor(Color.parseColor(M4App.themes.get(id).get(prefix + "_header_text_color")));
            // A color value paints the header; transparent clears both image and background so the
            // section shows through.
            if ("color".equals(M4App.themes.get(id).get(prefix + "_header_background"))) ((Base) context).header_background.setImageColor(M4App.themes.get(id).get(prefix + "_header_background_color"), 1, 1);
            else if ("transparent".equals(M4App.themes.get(id).get(prefix + "_header_background"))) {((Base) context).header_background.setImageDrawable(null);((Base) context).header_background.setBackgroundDrawable(null);}
            if ("color".equals(M4App.themes.get(id).get(prefix + "_view_background"))) ((Base) context).section_background.setImageColor(M4App.themes.get(id).get(prefix + "_view_background_color"), 1, 1);
            else if ("transparent".equals(M4App.themes.get(id).get(prefix + "_view_background"))) {((Base) context).section_background.setImageDrawable(null);((Base) context).section_background.setBackgroundDrawable(null);}
            // Theme background images are only applied when the request's sylatro number matches the
            // downloaded style.
            if (DownLoadStyleService.isSameWo(response.getRequest().getSylatroNum()) ) {
                if ("image".equals(M4App.themes.get(id).get(prefix + "_header_background"))) {
                    ((Base) context).header_background.loadImg(M4App.themes.get(id).get(prefix + "_header_background_image"), Util.getScreenWidth(context), 88);
                    // After the image is requested the background turns fully transparent so it
                    // does not show around the image.
                    if (M4App.themes.get(id).get(prefix + "_header_background_image") != null) ((Base) context).header_background.setBackgroundColor(0x00000000);
                }
                if ("image".equals(M4App.themes.get(id).get(prefix + "_view_background"))) {
                    ((Base) context).section_background.loadImg(M4App.themes.get(id).get(prefix + "_view_background_image"), Util.getScreenWidth(context), 88);
                    if (M4App.themes.get(id).get(prefix + "_view_background_image") != null) ((Base) context).section_background.setBackgroundColor(0x00000000);
                }
            }
            // The back icon loads asynchronously at 88 dip square and replaces the header's left
            // image when it arrives.
            if (M4App.themes.get(id).get(prefix + "_backward_icon") != null) ImageLoader.get(M4App.themes.get(id).get(prefix + "_backward_icon"), null, Util.dipToPx(context, 88), Util.dipToPx(context, 88), new ImageLoader.OnLoadListener() {
                public void onLoaded(BitmapDrawable bitmapDrawable) {
                    ((Base) context).header_left.setImageDrawable(bitmapDrawable);
                }
            });
        }
    }
    public void onPreLoad(Response response) {
        this.response = response;
        GeneralTips.getInstance(context).showLoading("加载中...", 30000);
        // The position has to be parsed before the board lookups below, which index M4App.boards
        // with it.
        if (response.getRequest().getQuery().get("position") != null) index = Integer.parseInt(response.getRequest().getQuery().get("position"));

        //1、先添加显示“无内容”的提示界面
        noContent = ((Base) context).inflater.inflate(R.layout.board_no_content_tips, null);
        AsyncImageView img = (AsyncImageView) noContent.findViewById(R.id.board_icon);
        // The icon's layout width doubles as the size appended to the picture URL, e.g. width 120
        // requests picture + "/120".
        int size  = img.getLayoutParams().width;
        img.setImageGray();
        img.setImageAlpha(150);
        img.loadImg(M4App.boards.get(index).get("picture") + "/" + size, size, size);
        // Added first, filling the frame, so the display added next lies on top of it.
        addView(noContent, new LayoutParams(-1, -1));

        //2、如果有内容，则添加内容界面。默认情况下  添加标准图文列表    如果需要自定义排版  需自行定义
        if ((Boolean) M4App.boards.get(index).get("has_category")) {//如果有下级节点
            if ("slider".equals(M4App.boards.get(index).get("category_view"))) display = new CategorySlider(context);
            else if ("ceiling".equals(M4App.boards.get(index).get("category_view"))) display = new CategoryCeiling(context);
            else if ("coverflow".equals(M4App.boards.get(index).get("category_view"))) display = new CategoryCoverflow(context);
            else {
                display = new CategoryStandard(context);
                ((CategoryStandard) display).setOnItemClickListener(onClick);
            }
        } else {
            // Only simple_slider selects the slider; any other list_view value gives the standard
            // list.
            if ("simple_slider".equals(M4App.boards.get(index).get("list_view"))) {//如果为轮播
                display = new ArticleSlider(context);
                ((ArticleSlider) display).setOnItemClickListener(sliderItemClick);
            } else {//默认的文字列表样式
                display = new ArticleStandard(context);
                ((ArticleStandard) display).setOnItemClickListener(onClick);
            }
        }
        ((View) display).setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -1));
        // Tells the display which board it shows so it can read that board's settings.
        display.setBoardIndex(index);
        addView((View) display);

        //3、如果为本地曾经缓存过数据，则直接从本地取数据
        this.response.setData(M4App.boards.get(index));
        String common = "/nodes";
        // Categories and nodes come from different paths, e.g. id 12 with categories reads
        // /v2/objects/12/categories, without them /v2/objects/12/nodes.
        if ((Boolean) this.response.getData().get("has_category")) common = "/categories";
        String data = new Article(null).getLocalData(this.response, ApiLoader.composeApi("/v2/objects/" + this.response.getData().get("id") + common));
        // Cached items go under the items key, where setData and itemClick look for them.
        this.response.getData().put("items", ArticleController.parseIndexData(response, Util.toJSON(data)));
        setData(this.response);
        setStyle(this.response);
    }

    public void onLoadComplete(Response response) {
        this.response = response;
        setStyle(this.response);
        setData(this.response);
        // Hides the loading tip that onPreLoad showed.
        GeneralTips.getInstance(context).hide();
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
        // An empty reply also shows the no_content child inside the empty-state view.
        if (data == null || data.size() == 0) noContent.findViewById(R.id.no_content).setVisibility(View.VISIBLE);
    }

    public void onLoadProgress(long progress) {

    }
    public void onLoadTimeout(int timeout) {

    }
    public void onLoadError(Http.ErrorCode errorCode) {

    }

    /**
     * Slider taps and list taps both lead to itemClick with the tapped position.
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
     * Builds the target uri from the tapped item plus position and board_position, e.g. position 3
     * on board 1 gives uri + "?position=3&board_position=1". Positions at or past the list size
     * are ignored.
     */
    private void itemClick(int position) {
        ArrayList<HashMap<String, Object>> data = (ArrayList<HashMap<String, Object>>) response.getData().get("items");
        if (position < data.size()) {
            HashMap<String, Object> item = data.get(position);
            if (item != null) {
                String uri = (String) item.get("uri");
                uri += "?position=" + position + "&board_position=" + this.index;
                // Category entries dispatch without extra data, while article entries carry the
                // board data along to the next page.
                if ((Boolean) response.getData().get("has_category")) Dispatcher.direct(context, uri);
                else Dispatcher.direct(context, uri, response.getData());
            }
        }
    }
}
