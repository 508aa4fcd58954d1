/*
 * Lists video records as card rows and puts a play mark on each thumbnail. Tapping a thumbnail
 * looks up the video's stream URLs and, on ARM devices, appends them to the VLC audio service
 * controller. init builds one shared progress dialog and registers a "DISMISS" receiver that
 * closes it; on ARM it also binds the audio service and prepares LibVLC. onDetachedFromWindow
 * unregisters that receiver. iconClick cancels any pending PrepareTask and starts a new one for
 * the tapped record's "id_v1". PrepareTask shows the dialog, fetches the lookup endpoint, and in
 * onDone either appends the URLs or closes the dialog with an error tip.
 */
package com.sylatro.android.pages.video.displays;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.net.Http;
import com.sylatro.android.views.GeneralTips;
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.R;

public class VideoStandard extends VariableListView {

	private Context contxt = null;
	/**
	 * Holds only the most recent lookup. PrepareTask.onDone compares itself to this field and
	 * ignores its own result once it has been replaced or cancelled.
	 */
	private PrepareTask task = null;
	private ProgressDialog dialog = null;
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	
	private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (dialog != null)
                dialog.dismiss();
        }
    };
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Undoes the registration made in init, so the receiver does not outlive the view.
		context.unregisterReceiver(dismissReceiver);
	}

	private OnGetViewListener onGetView = new OnGetViewListener() {
		@Override
		public void onGetView(int position, View v, VariableListView list) {
			if (position < data.size()) {
				HashMap<String, Object> data_item = data.get(position);
				if (data_item != null) {
					StandardItemView item_view = new StandardItemView(context);
					item_view.setSpacing(22);
					item_view.setItemHeight(158);
					item_view.setIconSize(210, 158);
					item_view.setTitle((String) data_item.get("title"));
					item_view.setDesc((String) data_item.get("description"));
					if (!list.isTouching()) {
						// Same URL scheme as the category list, but built from the record's
						// "thumbnail" value instead of "picture".
						item_view.icon.loadImg((String) data_item.get("thumbnail") + "/" + Util.dipToPx(context, 210), Util.dipToPx(context, 210), Util.dipToPx(context, 158));
					}
					item_view.title.setMaxLines(2);
					item_view.sub_icon.setImageResource(R.drawable.video_play);
					FrameLayout.LayoutParams lp_icon = (FrameLayout.LayoutParams) item_view.sub_icon.getLayoutParams();
					lp_icon.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
					// Centres the play mark horizontally over the thumbnail. A 210-wide icon and
					// an 80-wide mark give a left margin of (210 − 80) / 2 = 65.
					lp_icon.leftMargin = (item_view.icon.getLayoutParams().width - lp_icon.width) / 2;
					item_view.sub_icon.setLayoutParams(lp_icon);
					item_view.icon.setOnClickListener(VideoStandard.this.iconClick);
					// iconClick reads this tag with String.valueOf, so a record without "id_v1"
					// puts "null" into the lookup path.
					item_view.icon.setTag(data_item.get("id_v1"));
					item_view.setBackgroundResource(R.drawable.video_standard_item_bg);

					((ViewGroup) v).addView(item_view);
				}
			}
		}
	};

	private OnRefreshListener onRefresh = new OnRefreshListener() {
		@Override
		public void onRefresh(PullState state) {
			switch (state) {
			case PULL_UP:
				new AsyncLoadMore().execute();
				break;
			case PULL_DOWN:
				new AsyncUpdate().execute();
				break;
			default:
				reset();
				break;
			}
		}
	};
	
	private OnClickListener iconClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cancels the previous lookup before starting a new one, so only the latest tap can
			// reach onDone.
			cancelTask();
			task = new PrepareTask(String.valueOf(v.getTag()));
			task.execute();
		}
	};

	public VideoStandard(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public VideoStandard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}

	public VideoStandard(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		setOnRefreshListener(onRefresh);
		setOnGetViewListener(onGetView);
		setItemHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		dialog = new ProgressDialog(context);
        dialog.setTitle("读取视频中...");
        dialog.setMessage("请稍候");
        dialog.setCancelable(true);
        // Cancelling the dialog drops the pending lookup, and on ARM it also stops what the audio
        // service controller is playing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTask();
                // The VLC path is used only when the CPU ABI string contains "arm". Every VLC call
                // in this class checks the same condition.
                if (Build.CPU_ABI.indexOf("arm") > -1)
                    AudioServiceController.getInstance().stop();
            }
        });
        context.registerReceiver(dismissReceiver, new IntentFilter("DISMISS"));
        
        if (Build.CPU_ABI.indexOf("arm") > -1) {
	        AudioServiceController.getInstance().bindAudioService(context);
	        LibVLC.useIOMX(context);
	        try {
	            LibVLC.getInstance(context);
	        } catch (LibVlcException e) {
	            e.printStackTrace();
	        }
        }
	}

	public void setData(ArrayList<HashMap<String, Object>> data) {
		if (data != null) {
			this.data = data;
		}
		setCount(this.data.size());
	}

	class AsyncLoadMore extends AsyncTask {
		@Override
		public void doTask() {
		}

		@Override
		public void onDone() {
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
	
	/**
	 * Clearing the field as well as cancelling means a cancelled task's onDone no longer matches
	 * task, and returns early.
	 */
	private void cancelTask() {
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	private class PrepareTask extends AsyncTask {
		private String id_v1 = null;
		private JSONArray array = null;
		
		public PrepareTask(String id_v1) {
			this.id_v1 = id_v1;
		}
		
		@Override
		public void onPreDo() {
			// The dialog opens before the lookup runs and stays open until onDone, a "DISMISS"
			// broadcast, or the user cancels it.
			dialog.show();
		}
		
		@Override
		public void doTask() {
			// array is set only on a 200 reply whose JSON has a "urls" array. After a timeout, an
			// error or any other status it stays null, which onDone reports as a failed load.
			ApiLoader.get(context, "/v1/misc/video/lookup/" + id_v1, null, new Http.HttpListener() {
				@Override
				public void onProgress(long time, HttpRequestBase request, HttpResponse response) {
				}
				@Override
				public void onComplete(int statueCode, byte[] content, HttpResponse response) {
					if (statueCode == 200) {
						array = Util.jsonGetArray(Util.toJSON(new String(content)), "urls");
					}
				}
				@Override
				public void onTimeout(int timeout, HttpRequestBase request) {
				}
				@Override
				public void onError(Http.ErrorCode error, Exception e) {
				}
			});
		}
		
		@Override
		public void onDone() {
			// A result from a task that has since been replaced or cancelled is dropped here.
			if (task != PrepareTask.this)
				return;
			if (array != null) {
				ArrayList<String> media = new ArrayList<String>();
				for (int i = 0; i < array.length(); i++) {
					// Entries that cannot be read as strings are added as null.
					media.add(Util.jarrayGetString(array, i, null));
				}
				// On ARM the dialog is left open after the URLs are appended. It closes only on a
				// "DISMISS" broadcast or a user cancel.
				if (Build.CPU_ABI.indexOf("arm") > -1) {
					AudioServiceController c = AudioServiceController.getInstance();
					c.append(media);
				} else {
					// Non-ARM devices cannot play, so the dialog closes and a "cannot play video"
					// tip shows for 2500 ms.
					dialog.dismiss();
					GeneralTips.getInstance(context).showError("无法播放视频", 2500);
				}
			} else {
				// No URL array came back, so a "failed to load video" tip shows for 2500 ms.
				dialog.dismiss();
				GeneralTips.getInstance(context).showError("加载视频失败", 2500);
			}
		}
	}
}
