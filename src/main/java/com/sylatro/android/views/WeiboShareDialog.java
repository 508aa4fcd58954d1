/*
 * Lets the user edit a text, optionally attach an image, and post it as a Weibo status.
 * setShareContent fills the text and image. On commit, a valid token session sends a post through
 * SinaAPI, with a progress dialog shown until a callback arrives; otherwise the user is sent to
 * LoginActivity. Success closes both dialogs, while an exception or error code shows a toast and
 * leaves the share dialog open.
 */
package com.sylatro.android.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.weibo.sdk.android.Weibo;
import com.sylatro.android.activities.LoginActivity;
import com.sylatro.android.framework.weibo.SinaAPI;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;
import org.videolan.vlc.R;

public class WeiboShareDialog extends Dialog{
	private static final String TAG = "WeiboShareDialog";
	private Context mContext;
	private static final int SHARE_ERROR_CODE = 20019;
	private ImageView mCancelImg;
	private ImageView mCommitImg;
	private EditText mShareTxt;
	private ImageView mShareImg;
	private CheckBox mImageCheck;
	private Weibo mWeibo;
	private Bitmap mShareBitmap;
	
	public WeiboShareDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		this.setContentView(R.layout.weibo_share);
		
		mCancelImg  = (ImageView)findViewById(R.id.weibo_share_cancel);
		mCommitImg  = (ImageView)findViewById(R.id.weibo_share_commit);
		mShareTxt   = (EditText) findViewById(R.id.weibo_share_text);
		mShareImg   = (ImageView)findViewById(R.id.weibo_share_image);
		mImageCheck = (CheckBox) findViewById(R.id.weibo_share_image_check);
		mCancelImg.setOnClickListener(onCancelClickListener);
		mCommitImg.setOnClickListener(onCommitClickListener);
		// Its accessToken decides at commit time whether to post or to open the login screen.
		mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", context.getString(R.string.sina_redirect));
		this.setCanceledOnTouchOutside(true);
		this.setCancelable(true);
	}
	
	public void setShareContent(String shareString, Bitmap shareBitmap) {
		mShareTxt.setText(shareString);
		// Puts the cursor at the end of the text; shareString must not be null.
		mShareTxt.setSelection(shareString.length());
		// Without a bitmap, the image and its checkbox are hidden and the box is unchecked, so
		// commit uses the text-only endpoint.
		if(shareBitmap == null) {
			mShareImg.setVisibility(View.GONE);
			mImageCheck.setChecked(false);
			mImageCheck.setVisibility(View.GONE);	
		} else {
			mShareBitmap = shareBitmap;
			mShareImg.setImageBitmap(mShareBitmap);
		}

	}

	View.OnClickListener onCancelClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			WeiboShareDialog.this.dismiss();
		}

	};
	View.OnClickListener onCommitClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			if(mWeibo.accessToken != null && mWeibo.accessToken.isSessionValid()) {
				String api = "statuses/update.json";
		    	// A checked image box switches to the endpoint that takes an image.
		    	if(mImageCheck.isChecked()) {
		    		api = "statuses/upload.json";
		    	}
	    		HashMap<String, String> paras = new HashMap<String, String>();
	    		paras.put("source", "YOUR_WEIBO_APP_KEY");
	    		paras.put("access_token", mWeibo.accessToken.getToken());
	    		// The text is URL-encoded here before SinaAPI.post receives it.
	    		paras.put("status", URLEncoder.encode(mShareTxt.getText().toString()));
	    		
	    		final ProgressDialog mProgressDialog = new ProgressDialog(mContext);
	    		mProgressDialog.setMessage("发布微博");
				mProgressDialog.show();
				// The progress dialog closes in every callback, but only success closes the share
				// dialog too, so a failed post can be sent again.
				SinaAPI.post(mContext, api, paras, new SinaAPI.SinaAPIListener() {
	
					@Override
					public void onException(String exception) {
						mProgressDialog.dismiss();
						Toast.makeText(mContext, "Exception :" + exception, Toast.LENGTH_SHORT).show();
					}
	
					@Override
					public void onError(int errorCode) {
						mProgressDialog.dismiss();
						Toast.makeText(mContext, "ErrorCode! " + errorCode, Toast.LENGTH_SHORT).show();
					}
	
					@Override
					public void onCompelete(JSONObject result) {
						mProgressDialog.dismiss();
						WeiboShareDialog.this.dismiss();
					}}, mShareBitmap);				
			} else {
				Intent intent = new Intent (mContext, LoginActivity.class);
				mContext.startActivity(intent);
			}
		}

	};
}
