/*
 * Horizontal carousel: a ViewPager centered in this layout and resized after the first layout pass
 * to 80% of the width and 87.5% of the height. Its adapter makes one vertical LinearLayout per
 * entry of data and calls the newItem hook to fill it, so subclasses supply page content. Taps on
 * a page go to the OnItemClickListener with that page's position. On API 11 and later child
 * clipping is off, so neighbouring pages show in the margin, and each scroll step redraws this
 * view.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sylatro.android.framework.core.Util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 滑动视图组件
 * 
 *
 */
public class SliderView extends RelativeLayout {
	/* 本地成员变量 */
	private Context context=null;
	private ViewPager pager=null;
	private SliderAdapter adapter=null;
	private OnItemClickListener itemClick=null;
	/**
	 * Held by reference after setData; getCount and instantiateItem read it directly.
	 */
	protected ArrayList<HashMap<String,Object>> data=new ArrayList<HashMap<String,Object>>();
	
	/**
	 * 实例构造方法
	 * 
	 * @param context
	 */
	public SliderView(Context context){
		super(context);
		this.context=context;
		
		init();
	}
	
	public SliderView(Context context,AttributeSet attr){
		super(context,attr);
		this.context=context;
		
		init();
	}
	
	public SliderView(Context context,AttributeSet attr,int style){
		super(context,attr,style);
		this.context=context;
		
		init();
	}
	
	private void init(){
		adapter=new SliderAdapter();
		pager=new ViewPager(context);
		pager.setAdapter(adapter);
		// Keeps up to five pages on each side of the current one instantiated.
		pager.setOffscreenPageLimit(5);
		pager.setOnPageChangeListener(change);
		pager.setPageMargin(Util.dipToPx(this.context,28));
		addView(pager);
		
		// 设定ViewPager定制的尺寸
		this.getViewTreeObserver().addOnGlobalLayoutListener(new OnSliderLayout());
		
		// 现代版本(仅API11+系统版本起作用)
		if(!Util.lessThenApi(11)){
			// With clipping off on both the layout and the pager, pages are drawn past the pager
			// into the surrounding margins, 10% of the width on each side.
			setClipChildren(false);
			pager.setClipChildren(false);
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	/**
	 * 设置点击事件响应
	 * 
	 * @param itemClick
	 */
	public void setOnItemClickListener(OnItemClickListener itemClick){
		this.itemClick=itemClick;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches on the margins outside the pager are handed to it, so a swipe there still turns
		// pages.
		return pager.dispatchTouchEvent(event);
	}
	
	/**
	 * 子类重载，创建滑块，并设定相关信息
	 * 
	 * @param parent
	 */
	public void newItem(ViewGroup parent,HashMap<String,Object> data,int position){
		
	}
	
	/**
	 * 添加数据(钩子)
	 * 
	 * @param data
	 */
	public void setData(ArrayList<HashMap<String,Object>> data){
		// null keeps the current list; either way the adapter is set again so the pager rebuilds
		// its pages.
		if(data!=null){
			this.data=data;
		}
		adapter.notifyDataSetChanged();
		pager.setAdapter(adapter);
	}
	
	/**
	 * 监听布局完成动作
	 * 
	 *
	 */
	private class OnSliderLayout implements ViewTreeObserver.OnGlobalLayoutListener{
		@Override
		public void onGlobalLayout() {
			int width=SliderView.this.getWidth();
			int height=SliderView.this.getHeight();
			
			RelativeLayout.LayoutParams pagerLp=(RelativeLayout.LayoutParams)SliderView.this.pager.getLayoutParams();
			// For a 1000×800 layout the pager becomes 800×700 pixels.
			pagerLp.width=(int)(width*0.8);
			pagerLp.height=(int)(height*0.875);
			
			// -1 is RelativeLayout.TRUE, centering the pager.
			pagerLp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
			SliderView.this.pager.setLayoutParams(pagerLp);
			// Removed after its first call, so later size changes do not resize the pager again.
			SliderView.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			
			// 重绘UI
			invalidate();
		}
	}
		
	/**
	 * 滑动视图适配器
	 * 
	 *
	 */
	private class SliderAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object.
			return view==object;
		}

		/**
		 * 创建视图
		 */
		@Override
		public Object instantiateItem(final ViewGroup container,final int position){
			// 组件
			final LinearLayout item=new LinearLayout(context);
			// Attached before newItem runs, so the hook fills a view already in the pager.
			container.addView(item);			
			item.setOrientation(LinearLayout.VERTICAL);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {					
					if(itemClick!=null){
						itemClick.onItemClick(container,item,position);
					}
				}
			});
			
			newItem(item,SliderView.this.data.get(position),position);		// 添加其它数据
			
			return item;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object){
			 container.removeView((View)object);
		}
	}
	
	/**
	 * 滑动事件
	 */
	private ViewPager.OnPageChangeListener change=new ViewPager.OnPageChangeListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) {
			// Redraws this layout on each scroll frame, refreshing the parts of pages drawn
			// outside the pager.
			invalidate();
		}
		
		@Override
		public void onPageScrollStateChanged(int position){
			
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public void onPageSelected(int position) {
		}
	};
	
	/**
	 * 单击事件
	 * 
	 *
	 */
	public interface OnItemClickListener{
		void onItemClick(ViewGroup parent,View view,int position);
	}
}
