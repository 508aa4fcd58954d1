/*
 * Shows a list of M4Node items in a VariableListView and plays a node's video when its icon is
 * tapped. Both constructors fill the shared fields and then call init. On ARM ABIs, init binds the
 * AudioServiceController and prepares LibVLC; in every case it sets the row count, row height and
 * listeners. Tapping an icon runs an AsyncTask that shows a cancellable dialog, fetches the node's
 * play URLs and appends the first one to the controller. Tapping elsewhere on the row opens
 * ContentDetailActivity, and updateNodes reloads the rows from the view.
 */
package com.sylatro.android.pages.videos;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.sylatro.android.activities.ContentDetailActivity;
import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.DeviceInfo;
import com.sylatro.android.libs.bases.Model;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4Category;
import com.sylatro.android.models.M4Node;
import com.sylatro.android.models.M4View;
import com.sylatro.android.views.StandardItemView;
import com.sylatro.android.views.VariableListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.videolan.vlc.AudioServiceController;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.R;

public class VideosStandardList
{
	protected Context context = null;
	protected VariableListView list = null;
	protected boolean hasPine = false;
	protected int viewIndex = -1;
	protected int cateIndex = -1;
	/**
	 * Number of pinned entries, added to the clicked row index so the nodeIndex extra counts past
	 * them; with 3 pines, row 0 is sent as nodeIndex 3.
	 */
	protected int pinesLength = 0;
	protected M4View view = null;
	protected ArrayList<M4Node> nodes = null;
	/**
	 * Holds the most recently created loading dialog; the DISMISS receiver dismisses whatever pd
	 * refers to when the broadcast arrives.
	 */
	private ProgressDialog pd;
	private String collect;
	/**
	 * Optional and read by row index: when set, clicking row i stores element i in
	 * M4App.sylatro_num, so it needs at least as many entries as there are rows or get throws.
	 */
	private ArrayList<String> collection_sylatro_num = null;

	VariableListView.OnGetViewListener onGetView = new VariableListView.OnGetViewListener()
	{
		@Override
		public void onGetView(final int index, View v, VariableListView parent)
		{
			StandardItemView item = new StandardItemView(context.getApplicationContext());
			item.setSpacing(22);
			item.setItemHeight(158);
			item.setIconSize(210, 158);
			item.setTitle(nodes.get(index).title);
			item.setDesc(nodes.get(index).description);
			if (!parent.isTouching())
			{
				item.icon.loadImg(nodes.get(index).icon, 210, 158);
			}
			item.title.setMaxLines(2);
			item.sub_icon.setImageResource(R.drawable.video_play);
			// The cast requires sub_icon to sit in a FrameLayout, because gravity and leftMargin
			// are set on these params.
			FrameLayout.LayoutParams fp = (android.widget.FrameLayout.LayoutParams) item.sub_icon.getLayoutParams();
			fp.gravity = Gravity.LEFT | Gravity.CENTER;
			// Centres the play badge over the icon: with an icon width of 210 and a badge width of
			// 50, leftMargin is (210 - 50) / 2 = 80.
			fp.leftMargin = (item.icon.getLayoutParams().width - fp.width)/2;
			item.sub_icon.setLayoutParams(fp);

			item.icon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Playback needs a non-negative node id and an ABI containing "arm", the same
					// check that decides in init whether LibVLC is set up; otherwise only a toast
					// is shown.
					if (nodes.get(index).id > -1 && Build.CPU_ABI.indexOf("arm") > -1)
					{
						new AsyncTask<Void, Void, JSONArray>()
						{
							@Override
							protected void onPreExecute()
							{
								//读取视频链接
								pd = new ProgressDialog(context);
								pd.setTitle("读取视频中...");
								pd.setMessage("请稍候");
								pd.setCancelable(true);
								// Cancelling the dialog also cancels the lookup and stops the
								// controller, so a stream that is still loading does not start
								// after the user backs out.
								pd.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface dialog)
									{
										cancel(true);
										AudioServiceController c = AudioServiceController.getInstance();
										c.stop();
									}
								});
								// A "DISMISS" broadcast closes this loading dialog while it is showing.
								final BroadcastReceiver dismissReceiver = new BroadcastReceiver(){

									@Override
									public void onReceive(Context context,
											Intent intent) {
										if (pd != null)
										{
											pd.dismiss();
										}
									}
								};
								// Unregistering on dismiss pairs with the registration below, and
								// a cancel also ends in dismiss, so the receiver is released
								// however the dialog closes.
								pd.setOnDismissListener(new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										context.unregisterReceiver(dismissReceiver);
									}
								});
								// Each tap registers its own receiver before the dialog shows, so
								// a DISMISS broadcast can close it at any point while it is
								// visible.
								context.registerReceiver(dismissReceiver, new IntentFilter("DISMISS"));
								pd.show();
							}

							@Override
							protected JSONArray doInBackground(Void... params)
							{
								// Fills the api_video_play resource template with the node id to
								// build the request URL.
								String api = Model.formatURI(context.getApplicationContext(),
										context.getApplicationContext().getString(R.string.api_video_play),
										nodes.get(index).id+"");
								org.json.JSONObject json = APILoader.get(context.getApplicationContext(), api, HttpTypes.HTTP_GET, 200);
								// A missing "urls" array makes onPostExecute do nothing, and the
								// dialog stays open until it is cancelled or dismissed by
								// broadcast.
								return Model.jsonGetArray(json, "urls");
							}
							@Override
							protected void onPostExecute(JSONArray array)
							{
								if (array != null && array.length() > 0)
								{
									// Each entry is read as a string, with null for entries that
									// cannot be read.
									String[] m3u8s = new String[array.length()];
									for (int i = 0; i < array.length(); i++)
									{
										m3u8s[i] = Model.jarrayGetString(array, i, null);
									}

									//播放线路选择
									AudioServiceController c = AudioServiceController.getInstance();
									ArrayList<String> media = new ArrayList<String>();
									// Only the first URL is handed to the controller, as a
									// one-item list appended to its queue.
									media.add(m3u8s[0]);
									c.append(media);
								}
							}
						}.execute();
					}
					else
					{
						Toast.makeText(context, "无法播放视频", Toast.LENGTH_SHORT).show();
					}
				}
			});

			((ViewGroup)v).addView(item);
		}
	};

	/**
	 * Category form: nodes and both indexes come from the category, the view is looked up in
	 * M4App.views by that index, and pinesLength stays 0 when the category has no pines.
	 */
	public VideosStandardList(Context context, M4Category cate, VariableListView list,
			String collect)
	{
		this.list = list;
		this.context = context;
		this.nodes = cate.nodes;
		this.viewIndex = cate.viewIndex;
		this.cateIndex = cate.cateIndex;
		this.collect = collect;
		this.view = M4App.views.get(viewIndex);
		if (cate.pines != null)
		{
			this.pinesLength = cate.pines.size();
		}
		init();
	}

	/**
	 * View form: cateIndex stays -1, so clicks send -1 as the category index.
	 */
	public VideosStandardList(Context context, M4View view, VariableListView list,
			String collect)
	{
		this.view = view;
		this.list = list;
		this.context = context;
		this.viewIndex = view.viewIndex;
		this.nodes = view.nodes;
		this.collect = collect;
		if (this.view.pines != null)
		{
			this.pinesLength = view.pines.size();
		}
		init();
	}
	public void setCollectionNums(ArrayList<String> collection){
		collection_sylatro_num = collection;
	}

	/**
	 * A LibVlcException is only printed; the list is still bound. With null nodes the row count is
	 * not set.
	 */
	private void init()
	{
		//初始化VLC
		if(Build.CPU_ABI.indexOf("arm") > -1){
			AudioServiceController ac = AudioServiceController.getInstance();
			ac.bindAudioService(context);
			LibVLC.useIOMX(context);
			try
			{
				LibVLC.getInstance(context);
			}
			catch (LibVlcException e)
			{
				e.printStackTrace();
			}
		}
		if (nodes != null)
		{
			list.setCount(nodes.size());
		}
		list.setItemHeight(DeviceInfo.conversePX(context.getApplicationContext(), 79));
		list.setOnGetViewListener(onGetView);
		list.setOnItemClickListener(onItemClick);
		list.setOnItemSelectedListener(onSelected);
	}

	AdapterView.OnItemSelectedListener onSelected = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
		{
			int first = list.getFirstVisiblePosition() - 1;
			int last = list.getLastVisiblePosition() + 1;
			for (int i = 0; i < nodes.size(); i++)
			{
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
		}
	};

	AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView parent, View v, int index, long id)
		{
			// The number is taken by the unshifted row position, before pinesLength is added.
			if(collection_sylatro_num != null)
				M4App.sylatro_num = collection_sylatro_num.get(index);
			index += pinesLength;
			Intent i = new Intent(context,ContentDetailActivity.class);
			Bundle b = new Bundle();
			b.putInt("viewIndex", viewIndex);
			b.putInt("cateIndex", cateIndex);
			b.putInt("nodeIndex", index);
			b.putString("collect", collect);
			b.putString("flag", "refresh");
			i.putExtras(b);
			context.startActivity(i);
		}
	};


	/**
	 * Picks view.nodes or, when the view uses categories, the nodes of category cateIndex, then
	 * resets the row count; the chosen list must not be null.
	 */
	public void updateNodes()
	{
		this.nodes = view.nodes;
		if (view.use_category)
		{
			this.nodes = view.cates.get(cateIndex).nodes;
		}
		list.setCount(nodes.size());
	}
}
