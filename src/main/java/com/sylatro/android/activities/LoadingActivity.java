/*
 * Shows a splash screen with a progress bar while it prepares local data and loads the chosen
 * nest. On creation it copies the bundled SQLite database and the bundled images into app storage,
 * but only if their targets are missing. It also sets M4App.sylatro_num. Each resume starts a
 * fresh AsyncAppLoader, and pause, back and resume cancel the running one. The loader loads
 * boards, repaints the splash and queues the photos that still need fetching for
 * DownLoadStyleService. It then moves on to IndexActivity or IndependentLoginActivity.
 */
package com.sylatro.android.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ImageLoader;
import com.sylatro.android.libs.BaseActivity;
import com.sylatro.android.models.M4App;
import com.sylatro.android.models.M4User;
import com.sylatro.android.services.DownLoadStyleService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.videolan.vlc.R;

public class LoadingActivity extends BaseActivity {

	/**
	 * The running loader, or null when none runs; cancelTask keeps at most one alive.
	 */
	private AsyncAppLoader loader = null;

	private ProgressBar progress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flags are in place when the base class's onCreate runs.
		hasHead = false;
		hasNav = false;

		super.onCreate(savedInstanceState);

		setSectionView(R.layout.sylatro_loading);
		
		progress = (ProgressBar)findViewById(R.id.progress);

		refreshSplash();

		String DBPATH = "/data/data/" + this.getPackageName()
				+ "/databases/";
		String DBFILE = DBPATH + "sylatro.sqlite";

		File dbFile = new File(DBFILE);

		// The copy runs only on first launch, so the bundled database never overwrites one already
		// on the device.
		if (!dbFile.exists()) {

			Log.d("Max-Loading", "手机端数据库不存在 ... ");

			try {
				File dirFile = new File(DBPATH);
				// mkdir creates only the last directory level, so the parent data directory must
				// already exist.
				if (!dirFile.exists()) {
					dirFile.mkdir();
				}

				InputStream is = this.getResources().getAssets()
						.open("sylatro.sqlite");

				byte[] buffer = new byte[8192];
				int count = 0;

				try {
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(DBFILE));

					Log.d("Max-Loading", "开始复制数据库 ... ");

					try {
						// read returns -1 at end of stream, so a zero-length read keeps the loop
						// going.
						while ((count = is.read(buffer)) > -1) {
							bos.write(buffer, 0, count);
							bos.flush();
						}
					} catch (Exception e) {
					} finally {
						bos.close();
					}

				} catch (Exception e) {

					e.printStackTrace();

				} finally {

					is.close();

				}
			} catch (IOException e) {
			}
		}

		Log.d("Max-Loading", "初始化数据库完成 ... ");

		findViewById(R.id.icon_wrap).setVisibility(View.GONE);

		// The nest chosen by a switch (pages.index.Index) comes as an extra; otherwise everything
		// after the first 18 characters of the package name, which throws if it is shorter.
		M4App.sylatro_num = getIntent().hasExtra("sylatro_num") ? getIntent().getStringExtra("sylatro_num") : this.getPackageName().substring(18);

		File directoryFile = new  File(ImageLoader.getDownloadDir());
	      // Images are copied only when the download folder is absent, so once it exists, deleted
	      // images are not restored from assets.
	      if(!directoryFile.exists()){  
	    	//建立图片存放文件夹
	    	  directoryFile.mkdir();
	    	  
	    	  try {
					String[] filenames = this.getResources().getAssets().list("images");
					for (String name : filenames ) { 
							
							InputStream is = null;
							OutputStream os = null;

							try {
								 File file = new File(ImageLoader.getDownloadDir() + name);
								 
								is = this.getResources().getAssets()
										.open("images/" + name );

								 os = new BufferedOutputStream(new FileOutputStream(file));
			  
								byte[] buffer = new byte[8192];
								int count = 0;
								
								while ( ( count = is.read(buffer) ) > -1) {
									os.write(buffer, 0, count);
									os.flush();
								}

							} catch (Exception e) {

								e.printStackTrace();

							} finally {

								// Each close has its own try, so a failure closing one stream
								// still closes the other. If open failed, the null stream's close
								// throws and the exception is swallowed here.
								try {
									is.close();
								} catch (Exception e) {
								}
								try {
									os.close();
								} catch (Exception e) {
								}

							}
						
					}
					
				} catch (Exception e) {
				}
	      }
	}

	@Override
	public void onResume() {
		// Cancelling first ensures a resume never leaves two loaders running.
		cancelTask();

		super.onResume();

		loader = new AsyncAppLoader();
		loader.execute();

		Log.d("Max-Loading", "执行读取 api 任务 ... ");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the shared list of pending photos that checkPhoto trimmed and handed to the
		// download service.
		M4App.PhotoDownload.clear();
	}

	@Override
	public void onPause() {
		cancelTask();

		super.onPause();
	}

	private void cancelTask() {
		if (loader != null) {
			loader.cancel();
			loader = null;
		}
	}

	@Override
	public void onBackPressed() {
		cancelTask();

		super.onBackPressed();
	}

	private class AsyncAppLoader extends AsyncTask {
		@Override
		public void onPreDo() {
			progress.setProgress(5);
		}

		@Override
		public void doTask() {
			M4User.isLogined(getApplicationContext());

			// Boards and photo downloads happen only for an existing nest that is public or
			// readable; onDone still runs either way.
			if (M4App.exists(getApplicationContext(), M4App.sylatro_num)
					&& ("public".equals(M4App.getNestType()) || M4App.isCanRead())) {
				M4App.loadBoards(getApplicationContext());

				// Triggers onDoing, which repaints the splash with the settings just loaded.
				callDoing(null);
				
				checkPhoto();
			}
		}
		
        public void checkPhoto(){
        	
        	 // An entry is dropped when ImageLoader.check returns true, and i is decremented so
        	 // the entry shifted into that slot is checked next. Progress moves only once fewer
        	 // than 80 entries remain ahead. For example, with size 50 and i 10 the remaining
        	 // count is 40, giving progress 60.
        	 for(int i=0;i<=M4App.PhotoDownload.size()-1;i++){
			       if(ImageLoader.check(M4App.PhotoDownload.get(i))){
			    	    M4App.PhotoDownload.remove(i);
			    	    i--;
			       }
					if(M4App.PhotoDownload.size() - i < 80){
				    	   progress.setProgress(100 - (M4App.PhotoDownload.size() - i));
				       }
			 }
			
			Intent downloadIntent = new Intent(LoadingActivity.this,DownLoadStyleService.class);
			
			downloadIntent.putStringArrayListExtra("photos", M4App.PhotoDownload);
			
			downloadIntent.putExtra("sylatro_num", M4App.sylatro_num);
			
			startService(downloadIntent);
        }

		@Override
		public void onDoing(Object obj) {
			refreshSplash();
		}

		@Override
		public void onDone() {
			progress.setProgress(100);
			
			Intent i = new Intent();

			Log.d("Max-Loading", "加载任务完成 ... ");

			// Uses the same test as doTask: a public or readable nest goes to the index, and
			// anything else goes to the standalone login.
			if ("public".equals(M4App.getNestType()) || M4App.isCanRead()) {
				i.setClass(LoadingActivity.this, IndexActivity.class);

			} else {
				i.setClass(LoadingActivity.this,
						IndependentLoginActivity.class);

			}
			startActivity(i);

			finish();
		}
	}

	private void refreshSplash() {
		// Any other background type leaves the current background unchanged.
		if ("image".equals(M4App.getSplashBackgroundType())) {
			background.loadImg(M4App.getSplashBackgroundImage(),
					Util.getScreenWidth(LoadingActivity.this),
					Util.getScreenHeight(LoadingActivity.this));
		} else if ("color".equals(M4App.getSplashBackgroundType())) {
			background.setImageDrawable(null);
			background.setBackgroundColor(Color.parseColor(M4App
					.getSplashBackgroundColor()));
		}

	}

}
