/*
 * Builds a scrolling list whose header rows hold a horizontal pager of preview pages, a
 * description, a divider showing a count or the SF label, a progress spinner and a self row, with
 * comment or reply rows below them. The pager draws one page per map in data, and each new page is
 * passed to the new-item listener to fill in. setComments or setReplies reset the shared paging
 * state (page, total, replies_of), clear the rows and start a CommentTask or RepliesTask. Each
 * task stores its fetched page in items and onDone appends that page to CommentAdapter. When the
 * last row is bound, CommentAdapter starts the next load, and row clicks keep at most one row
 * open.
 */
package com.sylatro.android.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylatro.android.framework.core.AsyncTask;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.models.Comment;

import java.util.ArrayList;
import java.util.HashMap;

import org.videolan.vlc.R;

/**
 * Header views are added in a fixed order in init, and findView adds getHeaderViewsCount to turn
 * row positions into child indexes, so adding or removing a header changes that mapping.
 */
public class PreviewList extends VariableListView{
	
	/**
	 * Kept for inflation and dip-to-pixel conversion, including inside the inner adapters and
	 * tasks; every constructor sets it before init uses it.
	 */
	private Context context = null;
	
	private LayoutInflater inflater = null;
	private ViewPager content_pager = null;
	private TextView SF = null;
	private TextView comments = null;
	private TextView description = null;
	private ProgressBar progress = null;
	private LinearLayout SF_wrap = null;
	private RelativeLayout self_wrap = null;
	private RelativeLayout content_wrap = null;
	private RelativeLayout comments_wrap = null;
	private OnReplyClickListener onReplyClick = null;
	private OnRemoveClickListener onRemoveClick = null;
	private OnRepliesWrapClickListener onRepliesWrapClick = null;
	private OnPreviewNewItemListener newItemListener = null;
	private OnPreviewItemClickListener itemClickListener = null;
	private CommentAdapter comment_adapter = null;
	/**
	 * One instance serves the pager for its whole life; updateData hands this same adapter back to
	 * the pager each time.
	 */
	private PreviewAdapter adapter = new PreviewAdapter();
	/**
	 * Source of the pager pages; setData(list) keeps the caller's list object itself, so later
	 * changes the caller makes to it reach the pager.
	 */
	private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
	/**
	 * Holds the last page of rows fetched by a task; doTask replaces it and onDone appends its
	 * contents to comment_adapter.
	 */
	private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
	private CommentTask comment_task = null;
	private RepliesTask replies_task = null;
	/**
	 * Last page number reported by the server; tasks ask for page+1, and setComments/setReplies
	 * reset it to 0 so the first request asks for page 1.
	 */
	private int page = 0;
	// What the rows page through: the count shown, and the comment whose replies they are (0: the item's comments)
	private int total = 0, replies_of = 0;
	/**
	 * Stored so getView can pass it to the next-page load.
	 */
	private String sylatro_num = null;
	/**
	 * Row tap toggles the open row: with row 2 open, tapping 2 closes it and leaves none open;
	 * tapping 5 closes 2 and then opens 5.
	 */
	private OnClickListener onItemClick = new OnClickListener(){

		@Override
		public void onClick(View item) {
			// Closing first keeps at most one row open.
			int opening = comment_adapter.getOpening();
			int position = (Integer) item.getTag();
						
			if(opening > -1)
				comment_adapter.close(opening);
			if(opening != position)
				comment_adapter.setOpening(position);
		}
		
	};
	/**
	 * Shared by the reply and remove buttons and the replies wrap; the row's position comes from
	 * the view tag, and the row is closed before the matching listener, if set, is called.
	 */
	private OnClickListener onFunctionClick = new View.OnClickListener(){

		@Override
		public void onClick(View btn) {
			// The tag is rewritten on every bind, so a recycled button reports the row it
			// currently shows.
			int position = (Integer) btn.getTag();
			comment_adapter.close(position);
			switch(btn.getId()){
			case R.id.reply:
				if(onReplyClick != null)
					onReplyClick.onReplyClick(btn, position, comment_adapter.getItem(position));
				break;
			case R.id.remove:
				if(onRemoveClick != null)
					onRemoveClick.onRemoveClick(btn, position);
				break;
			case R.id.replies:
				if(onRepliesWrapClick != null)
					onRepliesWrapClick.onRepliesWrapClick(btn, position, comment_adapter.getItem(position));
				break;
			default:
			}
		}
		
	};	
	
	/**
	 * Each constructor stores context before init, because init inflates and converts sizes with
	 * it.
	 */
	public PreviewList(Context context) {
		super(context);
		
		this.context = context;
		
		init();
	}
	public PreviewList(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		init();
	}
	public PreviewList(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		
		this.context = context;
		
		init();
	}
	
	/**
	 * Builds the header views and attaches the comment adapter; the addHeaderView calls fix their
	 * top-to-bottom order, which findView relies on through the header count.
	 */
	private void init(){
		// Header and footer containers are set to 88 dip tall.
		headerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Util.heightDipToPx(context, 88)));
		footerContainer.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, Util.heightDipToPx(context, 88)));
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout divider = (RelativeLayout) inflater.inflate(R.layout.preview_list_content_divider, null, false);
		SF_wrap = (LinearLayout) divider.findViewById(R.id.SF_wrap);
		SF = (TextView) SF_wrap.findViewById(R.id.SF);
		
		comments_wrap = (RelativeLayout) divider.findViewById(R.id.comments_wrap);
		comments = (TextView) divider.findViewById(R.id.comments);
		RelativeLayout.LayoutParams comments_lp = (RelativeLayout.LayoutParams) comments.getLayoutParams();
		// Margin and height are set here in code, replacing whatever the divider layout gave the
		// comments text.
		comments_lp.leftMargin = Util.dipToPx(context, 104);
		comments_lp.height = Util.dipToPx(context, 34);
		comments.setLayoutParams(comments_lp);
		ImageView comments_icon = (ImageView) divider.findViewById(R.id.comments_icon);
		RelativeLayout.LayoutParams comments_icon_lp = (RelativeLayout.LayoutParams) comments_icon.getLayoutParams();
		comments_icon_lp.width = comments_icon_lp.height = Util.dipToPx(context, 32);
		// The icon shares the text's left margin so the two line up at 104 dip.
		comments_icon_lp.leftMargin = comments_lp.leftMargin;
		comments_icon.setLayoutParams(comments_icon_lp);
		
		description = new TextView(context);
		description.setTextColor(Color.parseColor("#353535"));
		description.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		description.setPadding(Util.dipToPx(context, 20), Util.dipToPx(context, 10), Util.dipToPx(context, 20), Util.dipToPx(context, 10));
		
		// Starts hidden; getView also reads its visibility as the flag that a page is already
		// loading.
		progress = new ProgressBar(context, null, android.R.style.Widget_ProgressBar_Small);
		progress.setVisibility(View.GONE);
		LinearLayout progress_wrap = new LinearLayout(context);
		progress_wrap.setGravity(Gravity.CENTER);
		progress_wrap.setPadding(0, Util.dipToPx(context, 10),0, Util.dipToPx(context, 10));
		progress_wrap.addView(progress);
		
		comment_adapter = new CommentAdapter();
		content_pager = new ViewPager(context);
		content_pager.setBackgroundColor(Color.BLACK);
		content_wrap = new RelativeLayout(context);
		content_wrap.addView(content_pager);
		LinearLayout self = (LinearLayout) inflater.inflate(R.layout.comment_reply_self, null, false);
		RelativeLayout.LayoutParams self_avatar_lp = (RelativeLayout.LayoutParams) self.findViewById(R.id.self_avatar).getLayoutParams();
		// The inflated width and height are treated as dip counts and converted to pixels, so this
		// conversion must run only once per inflated view.
		self_avatar_lp.width = Util.dipToPx(context, self_avatar_lp.width);
		self_avatar_lp.height = Util.dipToPx(context, self_avatar_lp.height);
		self.findViewById(R.id.self_avatar).setLayoutParams(self_avatar_lp);
		self_wrap = (RelativeLayout) self.findViewById(R.id.self_wrap);
		
		// Pager first, then description, divider, progress and self row; this order is the header
		// count findView adds.
		addHeaderView(content_wrap);
		addHeaderView(description);
		addHeaderView(divider);
		addHeaderView(progress_wrap);
		addHeaderView(self);
		setAdapter(comment_adapter);
		setIsHideTop(false);
		// The self row stays hidden until a caller shows it through getSelfWrap.
		self_wrap.setVisibility(View.GONE);
	}
	
	public ViewPager getContentPager(){
		return content_pager;
	}

	public RelativeLayout getContentWrap(){
		return content_wrap;
	}
	
	/**
	 * Replaces the pager's source list and rebuilds the pages.
	 */
	public void setData(ArrayList<HashMap<String, Object>> data){
		this.data = data;
		updateData();
	}
	
	/**
	 * Replaces one entry in place without notifying the pager, so pages already built keep their
	 * old content; an index at or past the end is ignored.
	 */
	public void setData(int position, HashMap<String, Object> item){
		if(position < data.size())
			data.set(position, item);
	}
	
	/**
	 * Appends and rebuilds the pager pages.
	 */
	public void addData(ArrayList<HashMap<String, Object>> items){
		data.addAll(items);
		updateData();
	}
	
	public void addData(HashMap<String, Object> item){
		data.add(item);
		updateData();
	}
	
	public ArrayList<HashMap<String, Object>> getData(){
		return data;
	}
	
	/**
	 * An index outside the list throws IndexOutOfBoundsException.
	 */
	public HashMap<String, Object> getData(int index){
		return data.get(index);
	}
	
	public void setSFText(String text){
		SF.setText(text);
	}
	
	public RelativeLayout getSelfWrap(){
		return self_wrap;
	}
	
	/**
	 * Returns -1 when no row is open.
	 */
	public int getOpeningItem(){
		return comment_adapter.getOpening();
	}
	
	public void closeItem(int position){
		comment_adapter.close(position);
	}
	
	/**
	 * Starts the rows over as the comments of the current preview: a count of 12 shows "12" and
	 * asks for page 1, while a count of 0 shows the SF label and loads nothing.
	 */
	public void setComments(int comments_count, String sylatro_num){
		Log.e("a","comments count:" + comments_count + " num:" + sylatro_num);
		page = 0;
		total = comments_count;
		// A replies_of of 0 makes later next-page requests in getView load comments rather than
		// replies.
		replies_of = 0;
		this.sylatro_num = sylatro_num;
		// Rows are cleared before the load so the new pages start from an empty list.
		comment_adapter.clear();
		
		if(comment_task != null){
			comment_task.cancel();
			comment_task = null;
		}
		
		// Only a positive count starts a load; otherwise the spinner is hidden so getView's
		// loading check stays clear.
		if(comments_count > 0){
			SF_wrap.setVisibility(View.GONE);
			comments_wrap.setVisibility(View.VISIBLE);
			comments.setText(String.valueOf(comments_count));
			loadComments(sylatro_num);
		}
		else{
			progress.setVisibility(View.GONE);
			SF_wrap.setVisibility(View.VISIBLE);
			comments_wrap.setVisibility(View.GONE);
		}		
	}
	
	/**
	 * Same reset as setComments, but the rows become the replies to reply_to; a nonzero reply_to
	 * makes getView's next-page requests load replies.
	 */
	public void setReplies(int replies_count, String sylatro_num, int reply_to){
		page = 0;
		total = replies_count;
		replies_of = reply_to;
		this.sylatro_num = sylatro_num;
		comment_adapter.clear();
		
		if(replies_task != null){
			replies_task.cancel();
			replies_task = null;
		}
		
		if(replies_count > 0){
			SF_wrap.setVisibility(View.GONE);
			comments_wrap.setVisibility(View.VISIBLE);
			comments.setText(String.valueOf(replies_count));
			loadReplies(sylatro_num, reply_to);
		}
		else{
			progress.setVisibility(View.GONE);
			SF_wrap.setVisibility(View.VISIBLE);
			comments_wrap.setVisibility(View.GONE);
		}		
	}
	
	public void setDescription (String description_str){
		description.setText(description_str);
	}
	
	public void setOnPreviewNewItemListener(OnPreviewNewItemListener newItemListener){
		this.newItemListener = newItemListener;
	}
	
	public void setOnPreviewItemClickListener(OnPreviewItemClickListener itemClickListener){
		this.itemClickListener = itemClickListener;
	}
	
	public void setOnReplyClickListener (OnReplyClickListener onReplyClick){
		this.onReplyClick = onReplyClick;
	}
	
	public void setOnRemoveClickListener (OnRemoveClickListener onRemoveClick){
		this.onRemoveClick = onRemoveClick;
	}
	
	public void setOnRepliesWrapClickListener (OnRepliesWrapClickListener onRepliesWrapClick){
		this.onRepliesWrapClick = onRepliesWrapClick;
	}
	
	/**
	 * Notifying and then setting the adapter again makes the pager rebuild its pages from the
	 * current data.
	 */
	private void updateData(){
		adapter.notifyDataSetChanged();
		content_pager.setAdapter(adapter);
	}
	
	/**
	 * Called for each newly built page with its layout, its data map and its position, so the
	 * caller can fill it in.
	 */
	public interface OnPreviewNewItemListener{
		public void onNewItem(ViewGroup viewgroup, HashMap<String, Object> video_data, int position);
	}
	
	public interface OnPreviewItemClickListener{
		public void onItemClick(ViewPager pager, View item, int position);
	}
	
	public interface OnReplyClickListener{
		public void onReplyClick(View v, int position, HashMap<String, Object> item_data);
	}
	
	public interface OnRepliesWrapClickListener{
		public void onRepliesWrapClick(View v, int position, HashMap<String, Object> item_data);
	}
	
	/**
	 * Receives only the row position, not the row's data.
	 */
	public interface OnRemoveClickListener{
		public void onRemoveClick(View v, int position);
	}
	
	/**
	 * Makes one pager page for each map in data.
	 */
	private class PreviewAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			RelativeLayout layout = null;
			if(position < data.size()){
				layout = (RelativeLayout) inflater.inflate(R.layout.preview_list_content, null);
				// The page is added to content_pager, the pager this adapter is set on, so it is
				// the same group as container.
				content_pager.addView(layout);
				
				HashMap<String, Object> item = data.get(position);
				final ViewGroup pageView = layout;
					
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(itemClickListener != null)
							itemClickListener.onItemClick(content_pager, pageView, position);
					}
				});
				
				AsyncImageView picture = (AsyncImageView) layout.findViewById(R.id.picture);
				
				if(picture != null){
					picture.setOnCompleteListener(new AsyncImageView.OnCompleteListener(){

						@Override
						public void onComplete(BitmapDrawable bd) {
							// Hides the page's view with id bar once the picture finishes loading.
							pageView.findViewById(R.id.bar).setVisibility(View.GONE);
						}
						
					});
				}
				// The listener runs after the page is in the pager, so it may fill or change the
				// page's views.
				if(newItemListener != null)
					newItemListener.onNewItem(layout, item, position);
			}
			
			return layout;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The picture is released before the page is removed from the pager.
			AsyncImageView picture = (AsyncImageView) ((RelativeLayout) object).findViewById(R.id.picture);
			if(picture != null)
				picture.release();
						
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are matched by identity, since instantiateItem returns the page view itself.
			return view==object;
		}
		
		
	}
	
	/**
	 * Rows for comments or replies; opening_position tracks the one open row, whose reply button
	 * is shown and whose background is highlighted.
	 */
	private class CommentAdapter extends ArrayAdapter<HashMap<String, Object>>{
		/**
		 * -1 means no row is open.
		 */
		private int opening_position = -1;
		
		public CommentAdapter(){
			super(context, R.layout.preview_list_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; only a newly inflated row gets its sizes converted and its
			// listeners set.
			RelativeLayout item = (RelativeLayout) convertView;
			if(item == null)
				item = (RelativeLayout) inflater.inflate(R.layout.preview_list_item, null, false);
			
			AsyncImageView avatar = (AsyncImageView) item.findViewById(R.id.avatar);
			AsyncImageView receiver_avatar = (AsyncImageView) item.findViewById(R.id.receiver_avatar);
			TextView name = (TextView) item.findViewById(R.id.name);
			TextView time = (TextView) item.findViewById(R.id.time);
			TextView content = (TextView) item.findViewById(R.id.content);
			TextView receiver_name = (TextView) item.findViewById(R.id.receiver_name);
			ImageButton reply = (ImageButton) item.findViewById(R.id.reply);
			ImageButton remove = (ImageButton) item.findViewById(R.id.remove);
			ImageButton more = (ImageButton) item.findViewById(R.id.more);
			LinearLayout replies_wrap = (LinearLayout) item.findViewById(R.id.replies);
			LinearLayout receiver_wrap = (LinearLayout) item.findViewById(R.id.receiver_wrap);
			
			// Layout values are given in dip; convert them once when the row is first inflated
			if(convertView == null){
				RelativeLayout.LayoutParams avatar_lp = (RelativeLayout.LayoutParams) avatar.getLayoutParams();
				avatar_lp.width = Util.dipToPx(context, avatar_lp.width);
				avatar_lp.height = Util.dipToPx(context, avatar_lp.height);
				avatar_lp.topMargin = Util.dipToPx(context, avatar_lp.topMargin);
				avatar_lp.leftMargin = Util.dipToPx(context, avatar_lp.leftMargin);
				avatar.setLayoutParams(avatar_lp);
				avatar.setBackgroundResource(R.drawable.preview_avatar_bg);
				RelativeLayout.LayoutParams receiver_avatar_lp = (RelativeLayout.LayoutParams) receiver_avatar.getLayoutParams();
				receiver_avatar_lp.width = Util.dipToPx(context, receiver_avatar_lp.width);
				receiver_avatar_lp.height = Util.dipToPx(context, receiver_avatar_lp.height);
				receiver_avatar_lp.topMargin = Util.dipToPx(context, receiver_avatar_lp.topMargin);
				receiver_avatar_lp.leftMargin = Util.dipToPx(context, receiver_avatar_lp.leftMargin);
				receiver_avatar.setLayoutParams(receiver_avatar_lp);
				receiver_avatar.setBackgroundResource(R.drawable.preview_avatar_bg);
				RelativeLayout info_wrap = (RelativeLayout) item.findViewById(R.id.info_wrap);
				RelativeLayout.LayoutParams info_wrap_lp = (RelativeLayout.LayoutParams) info_wrap.getLayoutParams();
				info_wrap_lp.leftMargin = Util.dipToPx(context, info_wrap_lp.leftMargin);
				info_wrap_lp.rightMargin = Util.dipToPx(context, info_wrap_lp.rightMargin);
				info_wrap.setLayoutParams(info_wrap_lp);
				LinearLayout.LayoutParams reply_lp = (LinearLayout.LayoutParams) reply.getLayoutParams();
				reply_lp.width = Util.dipToPx(context, reply_lp.width);
				reply_lp.height = Util.dipToPx(context, reply_lp.height);
				reply_lp.leftMargin = Util.dipToPx(context, reply_lp.leftMargin);
				reply.setLayoutParams(reply_lp);
				reply.setPadding(Util.dipToPx(context, reply.getPaddingLeft()),
						Util.dipToPx(context, reply.getPaddingTop()),
						Util.dipToPx(context, reply.getPaddingRight()),
						Util.dipToPx(context, reply.getPaddingBottom()));
				reply.setOnClickListener(onFunctionClick);
				LinearLayout.LayoutParams remove_lp = (LinearLayout.LayoutParams) remove.getLayoutParams();
				remove_lp.width = Util.dipToPx(context, remove_lp.width);
				remove_lp.height = Util.dipToPx(context, remove_lp.height);
				remove_lp.leftMargin = Util.dipToPx(context, remove_lp.leftMargin);
				remove.setLayoutParams(remove_lp);
				remove.setPadding(Util.dipToPx(context, remove.getPaddingLeft()),
						Util.dipToPx(context, remove.getPaddingTop()),
						Util.dipToPx(context, remove.getPaddingRight()),
						Util.dipToPx(context, remove.getPaddingBottom()));
				remove.setOnClickListener(onFunctionClick);
				replies_wrap.setOnClickListener(onFunctionClick);
				item.setOnClickListener(onItemClick);
				
				// Assumes replies_wrap has at least three children, each an AsyncImageView, as the
				// cast below requires.
				for(int i=0;i<3;i++){
					View reply_avatar = replies_wrap.getChildAt(i);
					LinearLayout.LayoutParams reply_avatar_lp = (LinearLayout.LayoutParams) reply_avatar.getLayoutParams();
					reply_avatar_lp.width = Util.dipToPx(context, reply_avatar_lp.width);
					reply_avatar_lp.height = Util.dipToPx(context, reply_avatar_lp.height);
					reply_avatar_lp.leftMargin = Util.dipToPx(context, reply_avatar_lp.leftMargin);
					reply_avatar.setLayoutParams(reply_avatar_lp);
				}
			}
			
			HashMap<String, Object> item_data = getItem(position);
			
			// Tags are rewritten on each bind because a recycled row may now show another
			// position.
			item.setTag(position);
			reply.setTag(position);
			remove.setTag(position);
			replies_wrap.setTag(position);
			// All three reply avatars are hidden first, then only the ones filled below are shown
			// again.
			for(int i=0;i<3;i++)
				replies_wrap.getChildAt(i).setVisibility(View.GONE);
			
			// Only the open row shows its reply button, so a recycled row does not carry over
			// another row's open state.
			reply.setVisibility(getOpening() == position ? View.VISIBLE : View.GONE);
			int replies_wrap_visi = View.GONE;
			int more_visi = View.GONE;
			
			if(item_data != null){
				String avatar_url = (String) item_data.get("avatar");
				String receiver_avatar_url;
				// An image whose URL differs from the new one is released before loading the new
				// one.
				if(avatar.getUrl() != null && !avatar.getUrl().equals(avatar_url)){
					avatar.release();
				}
				avatar.loadImg(avatar_url, 60, 60);
				content.setText((String)item_data.get("body"));				
				name.setText((String)item_data.get("screen_name"));
				time.setText((String)item_data.get("created_at"));
				int receiver_visible = View.GONE;
				// The map must hold a Boolean under has_receiver; a missing key throws
				// NullPointerException on unboxing.
				if((Boolean) item_data.get("has_receiver")){
					receiver_visible = View.VISIBLE;
					receiver_avatar_url = (String) item_data.get("receiver_avatar");
					if(receiver_avatar.getUrl() != null && !receiver_avatar.getUrl().equals(receiver_avatar_url)){
						receiver_avatar.release();
					}
					receiver_avatar.loadImg(receiver_avatar_url, 42, 42);
					receiver_name.setText((String)item_data.get("receiver_name"));
				}
				
				receiver_wrap.setVisibility(receiver_visible);
				receiver_avatar.setVisibility(receiver_visible);

				// With a replies total of 5 and 2 items, the wrap and the more button show and two
				// avatars are filled; a total of 2 shows the wrap without more.
				HashMap<String, Object> replies = (HashMap<String, Object>) item_data.get("replies");
				if(replies != null){
					// The replies map must hold an Integer total, or unboxing throws.
					int total = (Integer) replies.get("total");
					String replies_avatar_url;
					if(total>0)
						replies_wrap_visi = View.VISIBLE;
					if(total>3)
						more_visi = View.VISIBLE;
					
					ArrayList<HashMap<String, Object>> replies_items = (ArrayList<HashMap<String, Object>>) replies.get("items");
					if(replies_items != null){
						int i=0;
						// At most three reply avatars are filled, matching the three children
						// prepared above.
						for(;i<replies_items.size() && i<3;i++){
							AsyncImageView reply_avatar = (AsyncImageView) replies_wrap.getChildAt(i);
							replies_avatar_url = (String) replies_items.get(i).get("avatar");
							// Here the old image is released only when the new URL is not null and
							// differs from the current one.
							if(replies_avatar_url != null && !replies_avatar_url.equals(reply_avatar.getUrl())){
								reply_avatar.release();
							}
							reply_avatar.loadImg(replies_avatar_url, 48, 48);
							reply_avatar.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			
			replies_wrap.setVisibility(replies_wrap_visi);
			more.setVisibility(more_visi);
			
			// Showing the last row asks for the next page while there are fewer rows than the
			// count and no page is loading.
			if(position == getCount() - 1 && getCount() < total && progress.getVisibility() != View.VISIBLE){
				if(replies_of > 0)
					loadReplies(sylatro_num, replies_of);
				else
					loadComments(sylatro_num);
			}
			
			return item;
		}
		
		public int getOpening(){
			return opening_position;
		}
		
		/**
		 * Only a row that is on screen can be opened; if findView finds no child, opening_position
		 * is left as it was.
		 */
		public void setOpening(int opening){
			ViewGroup item = (ViewGroup) findView(opening);
			if(item != null){
				if(item.findViewById(R.id.reply)!=null)
					item.findViewById(R.id.reply).setVisibility(View.VISIBLE);
				if(item.findViewById(R.id.remove)!=null) {
				}
				// The open row's background is set to #eeeeee; close sets it back to transparent.
				item.setBackgroundColor(Color.parseColor("#eeeeee"));
				opening_position = opening;
			}
		}
		
		/**
		 * Hides the reply and remove buttons and clears opening_position, but only if the row is
		 * on screen.
		 */
		public void close(int position){
			ViewGroup item = (ViewGroup) findView(position);
			if(item != null){
				if(item.findViewById(R.id.reply)!=null)
					item.findViewById(R.id.reply).setVisibility(View.GONE);
				if(item.findViewById(R.id.remove)!=null)
					item.findViewById(R.id.remove).setVisibility(View.GONE);
				item.setBackgroundColor(Color.TRANSPARENT);
				opening_position = -1;
			}
		}
		
		// Maps an adapter position to the currently visible child of the list, accounting for headers
		private View findView(int position){
			// Adapter position 7, first visible position 3 and 5 headers give child index 9; a row
			// off screen gives null.
			int index = position - getFirstVisiblePosition() + getHeaderViewsCount();
			return getChildAt(index);
		}
	}
	
	/**
	 * Fetches one page of comments for the preview on the pager's current page, using that map's
	 * id_v1.
	 */
	private class CommentTask extends com.sylatro.android.framework.core.AsyncTask{
		private String sylatro_num = null;
		
		public CommentTask(String sylatro_num){
			this.sylatro_num = sylatro_num;
		}
		
		@Override
		public void onPreDo() {
			// Showing the spinner also marks a load as running for getView's next-page check.
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void doTask() {
			// The current page's map must hold an Integer under id_v1.
			int position = content_pager.getCurrentItem();
			HashMap<String,Object> result = Comment.loadComments(context, sylatro_num, 
					(Integer)data.get(position).get("id_v1"), page+1);
			if(result != null){
				// Replaces the shared items list with this page; onDone appends it to the rows.
				items = (ArrayList<HashMap<String, Object>>) result.get("comments");
				// A page number in the result moves the shared counter on; without one, the next
				// request asks for the same page again.
				Integer page = (Integer) result.get("page");
				if(page != null)
					PreviewList.this.page = page;
			}
		}

		@Override
		public void onDone() {
			// Appends the contents of items to the rows and hides the spinner so the next page can
			// be requested.
			progress.setVisibility(View.GONE);
			if(items != null){
				for(int i=0;i<items.size();i++)
					comment_adapter.add(items.get(i));
			}
		}
		
	}
	
	/**
	 * Same flow as CommentTask, but fetches replies to reply_to and does not read the pager.
	 */
	private class RepliesTask extends com.sylatro.android.framework.core.AsyncTask{
		private String sylatro_num = null;
		int reply_to = 0;
		
		public RepliesTask(String sylatro_num, int reply_to){
			this.sylatro_num = sylatro_num;
			this.reply_to = reply_to;
		}
		
		@Override
		public void onPreDo() {
			progress.setVisibility(View.VISIBLE);
		}

		@Override
		public void doTask() {
			HashMap<String,Object> result = Comment.loadReplies(context, sylatro_num, reply_to, page+1);
			if(result != null){
				// Replaces the shared items list with this page of replies; onDone appends it.
				items = (ArrayList<HashMap<String, Object>>) result.get("replies");
				Integer page = (Integer) result.get("page");
				if(page != null)
					PreviewList.this.page = page;
			}
		}

		@Override
		public void onDone() {
			progress.setVisibility(View.GONE);
			if(items != null){
				for(int i=0;i<items.size();i++)
					comment_adapter.add(items.get(i));
			}
		}
		
	}
	
	/**
	 * Any pending comment task is cancelled before a new one starts, so only one comment load runs
	 * at a time.
	 */
	public void loadComments(String sylatro_num){
		if(comment_task != null){
			comment_task.cancel();
			comment_task = null;
		}
		
		comment_task = new CommentTask(sylatro_num);
		comment_task.execute();
	}
	
	/**
	 * Any pending replies task is cancelled before a new one starts, so only one replies load runs
	 * at a time.
	 */
	public void loadReplies(String sylatro_num, int reply_to){
		if(replies_task != null){
			replies_task.cancel();
			replies_task = null;
		}
		
		replies_task = new RepliesTask(sylatro_num, reply_to);
		replies_task.execute();
	}
}
