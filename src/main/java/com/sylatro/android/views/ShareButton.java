/*
 * Image button that builds a fresh share dialog and shows it either when tapped or when its
 * receiver gets a broadcast with RECEIVER_ACTION. The text from setContent and the optional bitmap
 * from setImage are read when a choice is made and handed to SMS, email or a WeiboShareDialog. The
 * receiver is registered in initView and in onAttachedToWindow, where receiverRegistered guards
 * it, and is unregistered on detach.
 */
package com.sylatro.android.views;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.HashMap;

import org.videolan.vlc.R;

/**
 * 共享按钮实现
 *
 */
public class ShareButton extends ImageButton {
	/* 事件广听者标示 */
	public static final String RECEIVER_ACTION="con.mee4.android.views.ShareButton.ShareReceiver";
	
	/* 实例成员变量 */
	private Context context=null;
	private String shareContent=null;
	private Bitmap shareImage=null;
	private AlertDialog dialog=null;
	/**
	 * Guards registration in onAttachedToWindow and removal in onDetachedFromWindow.
	 */
	private boolean receiverRegistered=false;
	
	
	public ShareButton(Context context) {
		super(context);
		this.context=context;
		initView();
	}
	
	public ShareButton(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		this.context=context;
		initView();
	}

	public ShareButton(Context context,String shareContent){
		this(context);
		this.context=context;		
		setContent(shareContent);
	}
	
	public ShareButton(Context context,AttributeSet attrs){
		this(context,attrs,0);
		this.context=context;
		initView();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(!receiverRegistered){
			// A broadcast with RECEIVER_ACTION reaching this context opens the dialog on each
			// button whose receiver is registered.
			context.registerReceiver(ShareReceiver,new IntentFilter(RECEIVER_ACTION));
			receiverRegistered=true;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Unregisters the receiver registered in initView or onAttachedToWindow; the super method
		// is not called here.
		if(receiverRegistered){
			context.unregisterReceiver(ShareReceiver);
			receiverRegistered=false;
		}
	}
	
	private void initView(){
		setOnClickListener(shareClick);
		setImageResource(R.drawable.share_icon);
		
		IntentFilter iff=new IntentFilter();
		iff.addAction(RECEIVER_ACTION);
		context.registerReceiver(ShareReceiver, iff);
		receiverRegistered=true;
	}
	
	/**
	 * 获取分享内容
	 * 
	 * @return
	 */
	public String getContent(){
		return this.shareContent;
	}
	
	/**
	 * 设置分享内容
	 * 
	 * @param shareContent
	 */
	public void setContent(String shareContent){
		this.shareContent=shareContent;
	}
	
	/**
	 * 设置分享内容
	 * 
	 * @param params
	 */
	public void setContent(HashMap<String,String> params){
		// A map without the shareContent key sets the content to null.
		this.shareContent=params.get("shareContent");
	}
	
	/**
	 * 设置分享图片
	 * 
	 * @param shareImage
	 */
	public void setImage(Bitmap shareImage){
		this.shareImage=shareImage;
	}
	
	/**
	 * 创建分享对话框
	 */
	public void createDialog(){
		// A new dialog is built for every request; the previous instance is dropped, not reused.
		dialog=null;
		// 对话框创建
		AlertDialog.Builder builder=new AlertDialog.Builder(context);
		// Back and outside touches do not close it; only the cancel button or choosing an item
		// does.
		builder.setCancelable(false);
		builder.setNegativeButton(context.getString(R.string.share_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		
		// The item order fixes the positions handled below: 0 SMS, 1 email, 2 Sina Weibo, 3 QQ
		// Weibo.
		CharSequence[] items={context.getString(R.string.share_with_msm),
				context.getString(R.string.share_with_email),
				context.getString(R.string.share_with_sina),
				context.getString(R.string.share_with_qq)
		};
		builder.setItems(items,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int position) {
				switch (position) {
				// SMS/MMS
				case 0:
					// setType below replaces this URI, so the intent resolves by the SMS/MMS type,
					// with the text in sms_body.
					Uri smsUri=Uri.parse("tel:");
					Intent sms=new Intent(Intent.ACTION_VIEW,smsUri);
					sms.putExtra("sms_body",shareContent);
					sms.setType("vnd.android-dir/mms-sms");
					// With no app to handle the intent the exception is swallowed and nothing is
					// shown.
					try{
						context.startActivity(sms);
					}catch(ActivityNotFoundException e){
					}
					break;
				// email
				case 1:
					Uri emailUri=Uri.parse("mailto:");
					Intent email=new Intent(Intent.ACTION_VIEW,emailUri);
					email.putExtra(Intent.EXTRA_TEXT,shareContent);
					try{
						context.startActivity(email);
					}catch(ActivityNotFoundException e){
					}
					break;
				// sina weibo
				case 2:
					// The only choice that also passes the bitmap from setImage.
					WeiboShareDialog wsd=new WeiboShareDialog(context,R.style.dialog);
					wsd.setShareContent(shareContent,shareImage);
					wsd.show();
					break;
				// QQ weibo
				case 3:
					// Position 3 only shows a short notice.
					Toast.makeText(context,"腾讯微博分享功能即将推出!!!",Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
		
		dialog=builder.create();
	}
	
	/**
	 * 按钮单击事件
	 */
	public final View.OnClickListener shareClick=new View.OnClickListener() {
		public void onClick(View v) {
			// Click and broadcast share this path: build, then show.
			createDialog();
			showShare();
		};
	};
	
	private void showShare(){
		// dialog is null only before createDialog has first run.
		if(dialog!=null){
			dialog.show();
		}
	}
	
	/**
	 * 单击事件本地消息广播
	 */
	BroadcastReceiver ShareReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context,Intent intent) {
			createDialog();
			showShare();
		}
	};
		
}
