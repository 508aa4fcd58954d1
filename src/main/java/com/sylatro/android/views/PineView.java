/*
 * Shows an array of M4Node items as overlapping square icons spread across a strip, with the
 * current item's title in a bar along the bottom. setPines builds one AsyncImageView per node in
 * initWrap and stacks the first on top with orderIndex. A tap on another icon, or a drag that
 * starts on the current icon and is released over another, calls updateView. updateView swaps the
 * alpha marks, slides the two icons apart and back, and restacks them at the turning point of the
 * animation. A tap on the current icon opens ContentDetailActivity for that node; index,
 * touchIndex, rects and animating are shared by these handlers.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.activities.ContentDetailActivity;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.models.M4Node;

import org.videolan.vlc.R;

/**
 * M4Node 视图组件 
 * 
 */
public class PineView extends RelativeLayout {	
	/* 基础配置常量 */
	private static final long ANIM_DURATION=250L;
	/**
	 * Icon side in dp; init converts it into the pixel field size, which also sets the step of
	 * size/(n-1) between icons.
	 */
	private static final int WRAP_HEIGHT=160;
	private static final int TITLE_HEIGHT=40;
	private static final int V_TITLE_PADDING=10;
	private static final int H_TITLE_PADDING=7;
	private static final int TITLE_TEXT_SIZE=13;
	
	/* 配置项 */
	private int size=0;
	/**
	 * index is the node currently stacked on top; touchIndex is the icon under the finger during a
	 * gesture, or -1 when the finger is outside every hit rect.
	 */
	private int index=0;
	private int touchIndex=0;
	/**
	 * animating is switched by AnimListener and makes onClick ignore taps while a swap runs;
	 * startAtIndex records whether the current gesture began on the current icon.
	 */
	private boolean animating=false;
	private boolean startAtIndex=false;
	
	/* 成员对象实例 */
	private Context context=null;
	private TextView title=null;
	private FrameLayout wrap=null;
	private AsyncImageView[] icons=null;
	private M4Node[] pines=null;
	private Rect[] rects=null;			// 各图片所在的显示区域
	
// 构造方法	
	private PineView(Context context){
		super(context);
		this.context=context;
		
		init();
	}
	
	public PineView(Context context,AttributeSet attr){
		super(context,attr);
		this.context=context;
		
		init();
	}
	
	public PineView(Context context,M4Node[] pines){
		this(context);
		
		setPines(pines);
	}
	
	/**
	 * 初始化相关界面
	 */
	private void init(){
		// Pixel side of each icon square; every icon offset and hit strip below is derived from
		// it.
		size=DeviceInfo.conversePX(context.getApplicationContext(),WRAP_HEIGHT);
		this.setGravity(Gravity.CENTER);
		
		LayoutParams wrapLP=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		wrapLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		wrap=new FrameLayout(context.getApplicationContext());
		wrap.setBackgroundColor(context.getResources().getColor(R.color.pine_background));
		this.addView(wrap,wrapLP);
		
		// 将文本内容区域的padding值转换成像素值
		int vPadding=DeviceInfo.conversePX(context.getApplicationContext(),V_TITLE_PADDING);
		int hPadding=DeviceInfo.conversePX(context.getApplicationContext(),H_TITLE_PADDING);
		
		// 文本展示区域
		LayoutParams titleLP=new LayoutParams(LayoutParams.MATCH_PARENT,DeviceInfo.conversePX(context.getApplicationContext(),TITLE_HEIGHT));
		// Added after wrap, so the title bar is drawn over the bottom of the icon area.
		titleLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		title=new TextView(context.getApplicationContext());
		this.addView(title,titleLP);
		title.setSingleLine(true);
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,TITLE_TEXT_SIZE);
		title.setGravity(Gravity.CENTER_VERTICAL);
		title.setPadding(hPadding,vPadding,hPadding,vPadding);
		title.setTextColor(context.getResources().getColor(R.color.pine_title_text));
		title.setBackgroundColor(context.getResources().getColor(R.color.pine_title_background));
	}
	
	/**
	 * 将icons数组内元素添加到外层包裹的wrap
	 */
	private void initWrap(){
		wrap.removeAllViews();
		
		// Cleared first, so a null or empty array leaves icons null, which setPines and the touch
		// handler treat as nothing to show.
		icons=null;
		if(pines!=null && pines.length>0){
			int c=pines.length;
			icons=new AsyncImageView[c];
			for(int i=0;i<c;i++){
				icons[i]=new AsyncImageView(context.getApplicationContext());
				icons[i].setBackgroundColor(context.getResources().getColor(android.R.color.black));
				icons[i].loadImg(pines[i].icon, 320, 320);
				
				icons[i].setOnClickListener(onClick);
				// The id doubles as the array index; onClick compares it with index and passes it
				// to updateView.
				icons[i].setId(i);		// 设定索引位置
				
				// 布局参数
				FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(size,size,Gravity.CENTER_VERTICAL|Gravity.LEFT);
				// Icons sit at equal steps of size/(n-1), so together they span two icon widths:
				// with size 320 and three nodes the margins are 0, 160 and 320, each icon
				// overlapping half of its neighbour. A single node is offset by size/2.
				lp.leftMargin=pines.length>1 ? size/(pines.length-1)*i : size/2 ;
				// Only the first icon keeps the full mark, matching the orderIndex(0) call made by
				// setPines.
				if(i>0){
					// 转换透明度
					icons[i].setAlpha(75);
				}
				
				wrap.addView(icons[i],lp);
			}
		}
	}
	
	/**
	 * 更新视图显示效果
	 * 
	 * @param toIndex 需要显示的视图位置
	 */
	private void updateView(int toIndex){
		// Runs only for a real change of position; index is updated last, after both icons are
		// re-marked.
		if(pines!=null && pines.length>0 && toIndex!=this.index){
			// 元素左移
			TranslateAnimation leftAnim=new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,-(size/(pines.length-1)),TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0);			
			leftAnim.setDuration(ANIM_DURATION);
			leftAnim.setFillBefore(false);
			leftAnim.setFillAfter(true);
			leftAnim.setRepeatCount(1);
			leftAnim.setRepeatMode(TranslateAnimation.REVERSE);
			// Only the left-moving animation carries the listener, so the flag and the restacking
			// are driven once per swap.
			leftAnim.setAnimationListener(new AnimListener(toIndex));
			
			// 元素右移
			TranslateAnimation rightAnim=new TranslateAnimation(TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,size/(pines.length-1),TranslateAnimation.ABSOLUTE,0,TranslateAnimation.ABSOLUTE,0);
			rightAnim.setDuration(ANIM_DURATION);
			rightAnim.setFillBefore(false);
			rightAnim.setFillAfter(true);
			rightAnim.setRepeatCount(1);
			rightAnim.setRepeatMode(TranslateAnimation.REVERSE);
			
			// 转换透明度
			icons[index].setAlpha(75);
			icons[toIndex].setAlpha(-1);
			
			// With two nodes or fewer no animation starts; only the alpha marks and the title
			// change.
			if(pines.length>2){
				// 显示位置在右方
				if(toIndex>index){
					icons[toIndex].startAnimation(rightAnim);
					icons[index].startAnimation(leftAnim);
				}
				// 显示位置在左边
				else if(toIndex<index){
					icons[index].startAnimation(rightAnim);
					icons[toIndex].startAnimation(leftAnim);
				}
			}
			
			title.setText(pines[toIndex].title);
			
			this.index=toIndex;
		}
	}
	
	/**
	 * 重新组织视图元素的层级关系
	 */
	private void orderIndex(int index){
		// Restacks so the target ends topmost: icons n-2 down to index+1 come forward, then 1 up
		// to index-1, then index. From insertion order, five icons with index 2 end bottom-to-top
		// as 0, 4, 3, 1, 2.
		for(int i=icons.length-2;i>index;i--){
			wrap.bringChildToFront(icons[i]);
		}
		for(int i=1;i<index;i++){
			wrap.bringChildToFront(icons[i]);
		}
		wrap.bringChildToFront(icons[index]);
		title.setText(pines[index].title);
	}
	
	/**
	 * 设置节点数组
	 * 
	 * @param pines
	 */
	public void setPines(M4Node[] pines){
		// Replacing the array rebuilds every icon and, when there is at least one, stacks the
		// first on top.
		this.pines=pines;
		initWrap();
		
		if(icons!=null){
			orderIndex(0);
		}
	}
	
	/**
	 * 设置滑动事件(需要使用二次确认)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Without icons the gesture logic is skipped entirely.
		if(icons==null){
			return super.dispatchTouchEvent(event);
		}
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				// 重新计算滑动区域
				rects=new Rect[icons.length];
				for(int i=0;i<icons.length;i++){
					// Icons before the current one keep only their left strip of width size/(n-1),
					// those after it their right strip: with size 320, three nodes and index 1,
					// icon 0 hits on 0–160, icon 1 on 160–480 and icon 2 on 480–640.
					int l=icons[i].getLeft();
					int t=icons[i].getTop();
					int r=icons[i].getRight();
					int b=icons[i].getBottom();
					
					// 当前位置左方
					if(i<this.index){
						// 只保留未被遮挡的左侧部分
						r=l+size/(pines.length-1);
					}
					if(i>this.index){
						// 只保留未被遮挡的右侧部分
						l=r-size/(pines.length-1);
					}
					rects[i]=new Rect(l,t,r,b);
				}
				
				// checkHoverIndex returns the first rect in index order that contains the point,
				// or -1.
				touchIndex=checkHoverIndex((int)event.getX(),(int)event.getY());
				
				// Only a press that lands on the current icon arms drag-to-select.
				if(touchIndex==this.index){
					startAtIndex=true;
				}
				else{
					startAtIndex=false;
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				if(startAtIndex){
					int scrollIndex=checkHoverIndex((int)event.getX(),(int)event.getY());
					// Each time the finger crosses onto another icon, the previous hover loses its
					// mark unless it is the current icon, and the new one gains it.
					if(scrollIndex>=0 && scrollIndex!=touchIndex && scrollIndex<icons.length){
						if(touchIndex!=index){
							icons[touchIndex].setAlpha(75);
						}
						icons[scrollIndex].setAlpha(-1);
						this.touchIndex=scrollIndex;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// Reverts a pending hover mark when the system cancels the gesture.
				if(touchIndex>=0 && touchIndex!=index){
					icons[touchIndex].setAlpha(75);
				}
				break;
			case MotionEvent.ACTION_UP:
				// A release over another icon after starting on the current one switches to it;
				// the case then falls into default.
				if(startAtIndex){
					if(touchIndex!=index){
						updateView(touchIndex);
					}
				}
			default:
		}
		// Every event is still forwarded after this bookkeeping, so the icons' own touch handling
		// runs too.
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * 判定当前触摸索引
	 */
	private int checkHoverIndex(int x,int y){
		int position=-1;
		for(int i=0,c=icons.length;i<c;i++){
			if(this.rects[i].contains(x, y)){
				position=i;
				break;
			}
		}
		return position;
	}
	
	
	/**
	 * 单击处理事件
	 */
	View.OnClickListener onClick=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!animating){
				// 需要点击的位置参数
				if(v.getId()==index){
					int nodeIndex=v.getId();
					
					Intent intent=new Intent(context,ContentDetailActivity.class);
					Bundle bundle=new Bundle();
					bundle.putInt("viewIndex", pines[nodeIndex].viewIndex);
					bundle.putInt("cateIndex",pines[nodeIndex].cateIndex);
					bundle.putInt("nodeIndex",nodeIndex);
					intent.putExtras(bundle);
					
					context.startActivity(intent);
				}
				else{
					updateView(v.getId());
				}
			}
		}
	};
	
	/**
	 * 动画监听行为Class
	 * 
	 *
	 */
	class AnimListener implements Animation.AnimationListener{
		/**
		 * The index the swap was started for, restacked at the midpoint.
		 */
		private int position=0;
		public AnimListener(int position){
			this.position=position;
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			animating=false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Fires once, between the outward and the return pass, so the z-order flips while the
			// two icons are furthest apart.
			orderIndex(position);
		}

		@Override
		public void onAnimationStart(Animation animation) {
			animating=true;
		}
	}
}
