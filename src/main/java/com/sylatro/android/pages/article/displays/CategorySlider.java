/*
 * Builds one slider page per category: each item gets a themed background, a header row with the
 * category picture and title, and below it an embedded page created from the category URI.
 * setBoardIndex copies the board's theme colors and backgrounds into fields that newItem reads, so
 * it has to run before any item is built. Background images load asynchronously and replace the
 * default drawable once they arrive.
 */
package com.sylatro.android.pages.article.displays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.framework.page.Base;
import com.sylatro.android.framework.page.Display;
import com.sylatro.android.framework.page.PageFactory;
import com.sylatro.android.models.M4App;
import com.sylatro.android.views.AsyncImageView;
import com.sylatro.android.views.SliderView;

import java.util.HashMap;

import org.videolan.vlc.R;

public class CategorySlider extends SliderView implements Display {
  
  /**
   * Stays -1 until setBoardIndex runs; it is forwarded to each embedded page as the board_position
   * query value.
   */
  private int boardIndex = -1;
  private String boardId = null;
  private Context context = null;
  private String title_color = null;
  private String item_bg = null;
  private String item_bg_img = null;
  private String header_bg = null;
  private String header_bg_img = null;
  
  public CategorySlider(Context context) {
    super(context);
    this.context = context;
  }

  public CategorySlider(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    
  }

  public CategorySlider(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
  }

  @Override
  public void setBoardIndex(int index) {
    boardIndex = index;
    // The board's "id" entry is the key for every theme lookup that follows.
    boardId = (String) M4App.boards.get(index).get("id");
    title_color = M4App.themes.get(boardId).get("slider_header_text");
    item_bg = M4App.themes.get(boardId).get("slider_background");
    item_bg_img = M4App.themes.get(boardId).get("slider_background_image");
    header_bg = M4App.themes.get(boardId).get("slider_header_background");
    header_bg_img = M4App.themes.get(boardId).get("slider_header_background_image");
  }
  
  @Override
  public void newItem(final ViewGroup item, HashMap<String, Object> data, int position) {
    
    // The drawable resource is the default; "transparent" replaces it with a clear color, "image"
    // keeps it until the screen-sized image arrives, and any other value leaves it in place.
    item.setBackgroundResource(R.drawable.article_slider_item_bg);
    if("transparent".equals(item_bg)) {
      item.setBackgroundColor(Color.TRANSPARENT);
    } else if("image".equals(item_bg)) {
      ImageLoader.get(item_bg_img, null, Util.getScreenWidth(context), Util.getScreenHeight(context), new ImageLoader.OnLoadListener() {
        @Override
        public void onLoaded(BitmapDrawable drawable) {
          item.setBackgroundDrawable(drawable);
        }
      });
    }
    
    int padding = Util.dipToPx(context, 10);
    final LinearLayout header = new LinearLayout(context);
    header.setGravity(Gravity.CENTER_VERTICAL);
    header.setPadding(padding, padding, padding, padding);
    header.setBackgroundResource(R.drawable.article_slider_item_header_bg);
    // The header is added first so it sits above the embedded page added at the end.
    item.addView(header, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 
        ViewGroup.LayoutParams.WRAP_CONTENT));
    
    if("transparent".equals(header_bg)) {
      header.setBackgroundColor(Color.TRANSPARENT);
    } else if("image".equals(header_bg)) {
      ImageLoader.get(header_bg_img, null, Util.getScreenWidth(context), Util.getScreenHeight(context), new ImageLoader.OnLoadListener() {
        @Override
        public void onLoaded(BitmapDrawable drawable) {
          header.setBackgroundDrawable(drawable);
        }
      });
    }
    
    int size = Util.dipToPx(context, 60);
    final AsyncImageView icon = new AsyncImageView(context);
    // The pixel size is appended to the picture URL, so if 60dp converts to 120px the request is
    // picture + "/120", fetched at 120 by 120.
    icon.loadImg(data.get("picture")+ "/" + size, size, size);
    header.addView(icon, new ViewGroup.LayoutParams(size, size));
    
    TextView title = new TextView(context);
    // Left padding of twice the 10dp header padding separates the title from the icon.
    title.setPadding(padding * 2, 0, 0, 0);
    title.setText((String) data.get("title"));
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
    // title_color must be a string Color.parseColor accepts, or building the item throws.
    title.setTextColor(Color.parseColor(title_color));
    header.addView(title, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, 
        ViewGroup.LayoutParams.WRAP_CONTENT));
    
    // For uri "u", position 3 and boardIndex 1 this gives
    // "u?position=3&board_position=1&fragment=true"; position and board_position are the names
    // Cates.onPreLoad parses.
    String uri = data.get("uri") + "?position="+ position + "&board_position=" + boardIndex + "&fragment=true";
    // The host context must be a Base for this cast; a null result adds no embedded page, and the
    // item shows only its header.
    View list = (View) PageFactory.create((Base) context, uri);
    if(list != null) {
      // Height 0 with weight 1 lets the embedded page fill whatever height the header leaves.
      item.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1.0f));
    }
    
  }
  
}
