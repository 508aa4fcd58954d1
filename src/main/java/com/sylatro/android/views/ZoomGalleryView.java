/*
 * Shows a horizontally paged gallery of zoomable images whose URLs sit in an insertion-ordered
 * map, with map order setting page order. Every change to the map goes through update(), which
 * notifies the adapter and sets it again so the pages are rebuilt from the current map. For each
 * page the adapter builds a layout holding an AsyncImageView driven by a PhotoViewAttacher, with
 * an indeterminate progress bar that is hidden once the image finishes loading. Page-change
 * events, layout clicks and photo taps go to optional listeners. destroyItem finds the attacher
 * through the layout's tag to release the image.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.sylatro.android.framework.core.Util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ZoomGalleryView extends ViewPager {
	private Context context = null;
	private OnScrolledListener onScrolled = null;
	private OnSelectedListener onSelected = null;
	private OnItemClickListener onItemClick = null;
	/**
	 * Keys identify entries and values are the URLs that get loaded.
	 */
	private LinkedHashMap<String,String> images = new LinkedHashMap<String,String>();
	private GalleryViewAdapter adapter = new GalleryViewAdapter();

	public ZoomGalleryView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ZoomGalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	private void init() {
		setOnPageChangeListener(onPageChanged);
	}
	
	public void setUrls(String[] urls){
		// Each URL is both key and value, so a URL given twice yields only one page.
		LinkedHashMap<String,String> images = new LinkedHashMap<String,String>();
		for(String url:urls){
			images.put(url, url);
		}
		setUrls(images);
	}
	
	public void setUrls(LinkedHashMap<String,String> images){
		// Keeps the caller's map itself, so later addUrl or addUrls calls also change that map.
		this.images = images;
		update();
	}
	
	public void addUrl(String field,String url){
		// Does nothing when either argument is null or the key already holds this URL. Replacing
		// the URL of an existing key keeps its page position, because reinsertion does not change
		// LinkedHashMap order.
		if(field !=null && url !=null && true!=url.equals(images.get(field))){
			images.put(field, url);
			update();
		}
	}
	
	public void addUrls(LinkedHashMap<String,String> urls){
		// Unlike addUrl, this has no null or equality check and always rebuilds the pages.
		images.putAll(urls);
		update();
	}
	
	private void update() {
		adapter.notifyDataSetChanged();
		// Setting the adapter again makes the pager recreate its pages from the current map
		// contents.
		setAdapter(adapter);
	}

	
	public void setOnScrolledListener(OnScrolledListener onScrolled) {
		this.onScrolled = onScrolled;
	}
	
	public void setOnSelectedListener(OnSelectedListener onSelected) {
		this.onSelected = onSelected;
	}
	
	public void setOnItemClickListener(OnItemClickListener onItemClick) {
		this.onItemClick = onItemClick;
	}
	
	/**
	 * Forwards pager events to whichever listeners are set; with no listener set, events are
	 * dropped.
	 */
	OnPageChangeListener onPageChanged = new OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			if (onScrolled != null) {
				onScrolled.onScrollChanged(state);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (onScrolled != null) {
				onScrolled.onScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			if (onSelected != null) {
				onSelected.onSelected(position);
			}
		}
	};

	public interface OnScrolledListener {
		void onScrollChanged(int state);

		void onScrolled(int position, float positionOffset, int positionOffsetPixels);
	}

	public interface OnSelectedListener {
		void onSelected(int position);
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
	
	private int getCount() {
		return images.size();
	}

	private class GalleryViewAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return ZoomGalleryView.this.getCount();
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			RelativeLayout layout = new RelativeLayout(context);
			container.addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// A click on the layout and a tap on the photo both report the same page position.
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onItemClick != null) {
						onItemClick.onItemClick(v, position);
					}
				}
			});

			final AsyncImageView photo = new AsyncImageView(context);
			photo.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams photo_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			photo.setLayoutParams(photo_params);
			layout.addView(photo);

			final PhotoViewAttacher attacher = new PhotoViewAttacher(photo);
			attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
			attacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){
				@Override
				public void onPhotoTap(View view, float x, float y) {
					if (onItemClick != null) {
						onItemClick.onItemClick(view, position);
					}
				}
			});
			// Lets destroyItem reach the attacher from the layout alone.
			layout.setTag(attacher);
			
			final ProgressBar bar = new ProgressBar(context,null, android.R.attr.progressBarStyleHorizontal);
			RelativeLayout.LayoutParams bar_params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			bar_params.addRule(RelativeLayout.CENTER_VERTICAL);
			// The bar keeps 30 pixels of space from each side edge.
			bar_params.setMargins(30, 0, 30, 0);
			bar.setLayoutParams(bar_params);
			bar.setIndeterminate(true);
			layout.addView(bar);
			
			// LinkedHashMap has no index access, so this steps the iterator past entries to reach
			// the one for this position. For position 2 it skips two entries and reads the third,
			// so position must be below the map size.
			Iterator<Map.Entry<String, String>> iterator = images.entrySet().iterator();
			for(int i=0;i<position;i++){
				iterator.next();
			}
			Map.Entry<String,String> entry = iterator.next();
			photo.setOnCompleteListener(new AsyncImageView.OnCompleteListener() {
				@Override
				public void onComplete(BitmapDrawable drawable) {
					bar.setVisibility(View.GONE);
					try{
						// Lets the zoom handling take account of the loaded image; any error here
						// is ignored.
						attacher.update();
					}catch(Exception e){}
				}
			});
			// Asks for the image at the screen's width and height.
			photo.loadImg(entry.getValue(), Util.getScreenWidth(context), Util.getScreenHeight(context));
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
			// The object is the layout from instantiateItem, and its tag is the attacher stored
			// there.
			PhotoViewAttacher attacher = (PhotoViewAttacher)((View)object).getTag();
			if (attacher != null) {
				try {
					((AsyncImageView)attacher.getImageView()).release();
				} catch (Exception e) {}
				attacher.cleanup();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the layout itself, so matching is by identity.
			return view == object;
		}
	}
}
