/*
 * Shows a board's categories as a pull-to-refresh list in which each row is a StandardItemView
 * with picture, title and description colored from the board theme. setData replaces the backing
 * list and sets the row count, and the row listener builds each row's content from that list on
 * demand. setBoardIndex must run before rows are built, since each row parses the title and
 * description colors it stores. Pulling up or down starts a task whose completion resets the list
 * state.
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

public class CategoryStandard extends VariableListView implements Display {
  
  private int boardIndex = -1;
  private Context contxt = null;
  private String titleColor = null;
  private String descriptionColor = null;
  private String itemBackground = null;
  private String itemBackgroundImage = null;
  
  /**
   * Starts empty so setCount and row lookups work before setData supplies a list.
   */
  private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String,Object>>();
  
  class AsyncLoadMore extends AsyncTask {
    @Override
    public void doTask() {
    }
    
    @Override
    public void onDone() {
      // Load-more completion also hides the footer, which the pull-down update does not.
      hideFooter();
      reset();
    }
  }
  
  class AsyncUpdate extends AsyncTask {
    @Override
    public void doTask() {
    }
    
    @Override
    public void onDone() {
      reset();
    }
  }
  
  @Override
  public void setData(ArrayList<HashMap<String, Object>> data) {
    // A null list keeps the current one, so the count is recomputed from the previous data, 0 if
    // none was ever set.
    if(data != null) {
      this.data = data;
    }
    setCount(this.data.size());
  }
  
  @Override
  public void setBoardIndex(int index) {
    boardIndex = index;
    String boardId = (String) M4App.boards.get(index).get("id");
    titleColor = M4App.themes.get(boardId).get("category_item_title_text");
    descriptionColor = M4App.themes.get(boardId).get("category_item_description_text");
    itemBackground = M4App.themes.get(boardId).get("category_item_background");
    itemBackgroundImage = M4App.themes.get(boardId).get("category_item_background_image");
  }
  
  public CategoryStandard(Context context) {
    super(context);
    this.context = context;
    init();
  }
  
  public CategoryStandard(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    init();
  }
  
  public CategoryStandard(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    init();
  }
  
  private void init() {
    // Rows wrap their content instead of using a fixed height.
    setItemHeight(LayoutParams.WRAP_CONTENT);
    setOnGetViewListener(onGetView);
    setOnRefreshListener(onRefresh);
  }
  
  private VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener() {
    @Override
    public void onGetView(int position, View v, VariableListView parent) {
      // Positions past the end of data, or null entries, leave the row container without content.
      if(position < data.size()) {
        HashMap<String, Object> item = data.get(position);
        if(item != null) {
          // The 140dp size in pixels is appended to the picture URL, as in picture + "/280" when
          // it converts to 280px.
          int size = Util.dipToPx(context, 140);
          final StandardItemView item_view = new StandardItemView(context);
          item_view.setSpacing(22);
          item_view.setItemHeight(140);
          item_view.setTitle((String) item.get("title"));
          item_view.setDesc((String) item.get("description"));
          item_view.icon.loadImg(item.get("picture") + "/" + size, size, size);
          // Both theme colors must be parseable by Color.parseColor, otherwise building the row
          // throws.
          item_view.title.setTextColor(Color.parseColor(titleColor));
          item_view.desc.setTextColor(Color.parseColor(descriptionColor));
          // Same background rule as the slider items: default resource, cleared for "transparent",
          // replaced by a screen-sized image for "image".
          item_view.setBackgroundResource(R.drawable.article_standard_list_item_bg);
          if("transparent".equals(itemBackground)) {
            item_view.setBackgroundColor(Color.TRANSPARENT);
          } else if("image".equals(itemBackground)) {
            ImageLoader.get(itemBackgroundImage, null, 
                Util.getScreenWidth(context), 
                Util.getScreenHeight(context), 
                new ImageLoader.OnLoadListener() {
              @Override
              public void onLoaded(BitmapDrawable drawable) {
                item_view.setBackgroundDrawable(drawable);
              }
            });
          }
          ((ViewGroup)v).addView(item_view);
        }
      }
    }
  };
  
  private VariableListView.OnRefreshListener onRefresh = new VariableListView.OnRefreshListener() {
    @Override
    public void onRefresh(PullState state) {
      switch(state) {
      case PULL_UP:
        new AsyncLoadMore().execute();
        break;
      case PULL_DOWN:
        new AsyncUpdate().execute();
        break;
      // Any other pull state resets at once without starting a task.
      default:
        reset();
        break;
      }
    }
  };
  
}
