/*
 * List row laid out in a FrameLayout: an icon vertically centered on the left, a full-height
 * sub_icon on the right, and between them a vertical column with a bold title over a grey
 * description, each single-line and ending in an ellipsis when too long. Sizes are kept in dp
 * fields, text sizes in sp, and converted with Util.dipToPx whenever applied. The column's left
 * margin tracks icon width plus spacing and its right margin the sub-icon width, so each setter
 * that changes one of these rewrites the column's layout params.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylatro.android.framework.core.Util;

/**
 * 标准选择项
 * 
 */
public class StandardItemView extends FrameLayout {
	private Context context=null;
	
	/* 图片相关 */
	private int spacing=20;
	private int item_height=140;
	private int icon_width=140;
	private int icon_height=140;
	private int sub_icon_size=80;
	
	/* 文本相关 */
	private int title_size=17;
	private int desc_size=14;
	
	/* 成员变量 */
	public AsyncImageView icon=null;
	public AsyncImageView sub_icon=null;
	public LinearLayout wrap=null;
	public TextView title=null;
	public TextView desc=null;
	
	public StandardItemView(Context context){
		super(context);
		this.context=context;
		
		initLayout();
	}
	
	public StandardItemView(Context context,AttributeSet attr){
		super(context,attr);
		this.context=context;
		
		initLayout();
	}
	
	/**
	 * 初始化显示效果
	 */
	private void initLayout(){
		// icon
		int icon_w=Util.dipToPx(context,icon_width);
		int icon_h=Util.dipToPx(context,icon_height);
		icon=new AsyncImageView(context);
		// Fixed-size icon pinned to the left edge, centered vertically.
		LayoutParams iconLP=new LayoutParams(icon_w,icon_h,Gravity.CENTER_VERTICAL|Gravity.LEFT);
		addView(icon,iconLP);
		
		// sub_icon
		int sub_icon_s=Util.dipToPx(context,sub_icon_size); 
		LayoutParams sub_iconLP=new LayoutParams(sub_icon_s,LayoutParams.MATCH_PARENT,Gravity.CENTER_VERTICAL|Gravity.RIGHT);
		sub_icon=new AsyncImageView(context,false);
		addView(sub_icon,sub_iconLP);
		
		// wrap
		LayoutParams wrapLP=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_VERTICAL);
		// Text starts spacing dp right of the icon: with the defaults 20 + 140 = 160 dp, which is
		// 320 px at density 2.
		wrapLP.leftMargin=Util.dipToPx(context,spacing)+icon_w;
		// A right margin equal to the sub-icon width keeps the text from running under it.
		wrapLP.rightMargin=sub_icon_s;
		wrap=new LinearLayout(context);
		wrap.setOrientation(LinearLayout.VERTICAL);
		addView(wrap,wrapLP);
		
		// title
		title=new TextView(context);
		title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,title_size);
		title.setTypeface(null,Typeface.BOLD);		// 首选使用粗体
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTextColor(Color.parseColor("#353535"));
		wrap.addView(title);
		
		// desc
		desc=new TextView(context);
		desc.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
		desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,desc_size);
		desc.setSingleLine(true);
		desc.setEllipsize(TextUtils.TruncateAt.END);
		desc.setTextColor(Color.parseColor("#808080"));
		// Adds 3 dp above the description to separate it from the title.
		desc.setPadding(desc.getPaddingLeft(),desc.getPaddingTop()+Util.dipToPx(context,3),desc.getPaddingRight(),desc.getPaddingBottom());
		wrap.addView(desc);
		
		// 当前组件宽高
		this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,Util.dipToPx(this.context,item_height)));
	}
	
	/**
	 * 设置标题名称
	 * @param t
	 */
	public void setTitle(String t){
		if(t!=null && t.length()>0){
			title.setText(t);
			title.setVisibility(View.VISIBLE);
		}
		else{
			// Empty or null hides the title but keeps its space; a later non-empty value makes
			// it visible again.
			title.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 设置标题字体展示尺寸
	 * 
	 * @param title_size
	 */
	public void setTitleSize(int title_size){
		this.title_size=title_size;
		// Given in sp, so the text follows the user's font scale.
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP,this.title_size);
	}
	
	/**
	 * 设置描述文字
	 * @param d
	 */
	public void setDesc(String d){
		if(d!=null && d.length()>0){
			desc.setText(d);
			desc.setVisibility(View.VISIBLE);
		}
		else{
			// Same as the title: INVISIBLE keeps the line height until a non-empty value
			// restores visibility.
			desc.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 设置描述文字展示尺寸
	 * 
	 * @param desc_size
	 */
	public void setDescSize(int desc_size){
		this.desc_size=desc_size;
		desc.setTextSize(TypedValue.COMPLEX_UNIT_SP,this.desc_size);
	}
	
	/**
	 * 隐藏图片
	 */
	public void hideIcon(){
		// icon
		icon.setVisibility(View.GONE);
		
		// wrap(调整间距)
		FrameLayout.LayoutParams wrapLp=(FrameLayout.LayoutParams)wrap.getLayoutParams();
		// A zero margin lets the text take the space freed by the GONE icon.
		wrapLp.leftMargin=0;
		wrap.setLayoutParams(wrapLp);
	}
	
	/**
	 * 显示图片
	 */
	public void showIcon(){
		// icon
		icon.setVisibility(View.VISIBLE);
		
		// wrap(调整间距)
		setSpacing(spacing);
	}
	
	/**
	 * 设置各图层的间距
	 * 
	 * @param spacing
	 */
	public void setSpacing(int spacing){
		// The margin is recomputed from the stored icon_width, so it stays right after
		// setIconSize: with a 100 dp icon and spacing 10 the text starts 110 dp from the left.
		this.spacing=spacing;
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)wrap.getLayoutParams();
		lp.leftMargin=Util.dipToPx(context,this.icon_width+spacing);
		wrap.setLayoutParams(lp);
	}
	
	/**
	 * 设置图片宽度和高度
	 * 
	 * @param size
	 */
	public void setIconSize(int size){
		setIconSize(size,size);
	}
	
	/**
	 * 设置图片宽度和高度
	 * 
	 * @param width
	 * @param height
	 */
	public void setIconSize(int width,int height){
		// icon
		icon_width=width;
		icon_height=height;
		
		int w=Util.dipToPx(context,icon_width);
		int h=Util.dipToPx(context,icon_height);
		
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)icon.getLayoutParams();
		lp.height=h;
		lp.width=w;
		icon.setLayoutParams(lp);
		
		// Reapplies the spacing so the text column moves with the new icon width.
		setSpacing(this.spacing);
	}
	
	/**
	 * 设置辅助图片宽度
	 * 
	 * @param width
	 */
	public void setSubIconWidth(int width){
		// The sub-icon width and the column's right margin get the same pixel value, so the text
		// stops where the sub-icon begins.
		sub_icon_size=width;
		
		FrameLayout.LayoutParams sublp=(FrameLayout.LayoutParams)sub_icon.getLayoutParams();
		sublp.width=Util.dipToPx(context,width);
		sub_icon.setLayoutParams(sublp);
		
		FrameLayout.LayoutParams wraplp=(FrameLayout.LayoutParams)wrap.getLayoutParams();
		wraplp.rightMargin=Util.dipToPx(context,width);
		wrap.setLayoutParams(wraplp);
	}
	
	/**
	 * 设置子节点高度
	 * 
	 * @param height
	 */
	public void setItemHeight(int height){
		this.item_height=height;
		
		// Relies on the FrameLayout params set at the end of initLayout.
		FrameLayout.LayoutParams lp=(FrameLayout.LayoutParams)this.getLayoutParams();
		lp.height=Util.dipToPx(context,height);
		setLayoutParams(lp);
	}
	
}
