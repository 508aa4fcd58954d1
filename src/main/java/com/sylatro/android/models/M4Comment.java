/*
 * Represents one comment or reply parsed from server JSON: body, poster, optional receiver,
 * timestamp and reply count. It can format its age as a short Chinese label for display. Static
 * loaders build a URL with formatURI, fetch it with APILoader and turn the returned array into
 * M4Comment objects: a numbered page, the oldest entries, or the latest four. Each loader returns
 * null instead of an empty array when no items come back, so callers must check for null.
 */
package com.sylatro.android.models;

import android.content.Context;

import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

public class M4Comment extends Model {
	
	public int					id = 0;
	public int					replies_total = -1;	//没有回复数据时为-1
	public int					reply_page = 1;
	public long					created_at = 0;
	
	public String				body = "";
	public String				comment_id = "";
	public String				reply_to = "";
	
	public String				poster_service = "";
	public String				poster_name = "";
	public String				poster_avatar = "";
	public boolean				poster_is_default_avatar = true;
	
	public String				receiver_service = "";
	public String				receiver_name = "";
	public String				receiver_avatar = "";
	public boolean				receiver_is_default_avatar = true;
	public boolean				hasReceiver = false;
	
	public Context				context = null;
	
    public M4Comment(Context the_context, JSONObject json_comment) {
    	context = the_context;
    	body = jsonGetString(json_comment, "body", body);
    	comment_id = jsonGetString(json_comment, "comment_id", comment_id);
    	reply_to = jsonGetString(json_comment, "reply_to", reply_to);
    	id = jsonGetInt(json_comment, "id", id);
    	// The server sends seconds; multiplying by 1000L gives milliseconds in long arithmetic, so
    	// large values do not overflow int. The fallback is 0, the field's initial value.
    	created_at = jsonGetInt(json_comment, "created_at", (int)created_at) * 1000L;
    	
        JSONObject json_poster = jsonGetObject(json_comment, "poster");
       	poster_name = jsonGetString(json_poster, "screen_name", poster_name);
       	poster_service = jsonGetString(json_poster, "service", poster_service);
       	poster_avatar = jsonGetString(json_poster, "avatar", poster_avatar);
       	poster_is_default_avatar = jsonGetBoolean(json_poster, 
      		"is_default_avatar", poster_is_default_avatar);
       	
       	JSONObject json_receiver = jsonGetObject(json_comment, "receiver");
       	receiver_name = jsonGetString(json_receiver, "screen_name", receiver_name);
       	receiver_service = jsonGetString(json_receiver, "service", receiver_service);
       	receiver_avatar = jsonGetString(json_receiver, "avatar", receiver_avatar);
       	receiver_is_default_avatar = jsonGetBoolean(json_receiver, 
      		"is_default_avatar", receiver_is_default_avatar);
       	// Set only from whether a receiver object was found, whatever its fields hold.
       	hasReceiver = (json_receiver != null);
       	
       	// Reads json_comment directly, so the constructor needs non-null JSON; without a replies
       	// key, replies_total keeps -1.
       	if (json_comment.has("replies")) {
       		replies_total = jsonGetInt(jsonGetObject(json_comment, "replies"), "total", 0);
       	}
    }
    
    public String getFormatedTime() {
    	String time = "";
    	// Each cutoff uses the deprecated Date field constructor, which rolls out-of-range fields
    	// over: seconds - 30 at 12:00:10 gives 11:59:40, and getDate() - 1 on the 1st gives the
    	// last day of the previous month.
    	Date now_time = new Date ();
    	Date just_time = new Date (now_time.getYear(), now_time.getMonth(), now_time.getDate(), 
    		now_time.getHours(), now_time.getMinutes(), now_time.getSeconds() - 30); //30seconds before now
    	Date befo_time = new Date (now_time.getYear(), now_time.getMonth(), now_time.getDate(), 
    		now_time.getHours(), now_time.getMinutes() - 1, now_time.getSeconds()); //1minute before now
    	Date minu_time = new Date (now_time.getYear(), now_time.getMonth(), now_time.getDate(), 
    		now_time.getHours(), now_time.getMinutes() - 10, now_time.getSeconds()); //10minute before now
    	Date yest_time = new Date (now_time.getYear(), now_time.getMonth(), now_time.getDate() - 1, 
    		23, 59, 59);	//23:59:59 of yestday
    	Date befo_yest_time = new Date (now_time.getYear(), now_time.getMonth(), now_time.getDate() - 2, 
        		23, 59, 59); //23:59:59 of the day before yesterday
    	Date yess_time = new Date (now_time.getYear() - 1, now_time.getMonth(), now_time.getDate(), 
    		now_time.getHours(), now_time.getMinutes(), now_time.getSeconds());	//one year before today now
    	
    	// Bands are tested from newest to oldest and each test overwrites time, so where cutoffs
    	// overlap, as just after midnight, the later test decides. A future timestamp also lands
    	// in "刚刚" (just now).
    	if (created_at > just_time.getTime()) { 
    		time = "刚刚";
    	}
    	if (created_at <= just_time.getTime() && created_at > befo_time.getTime()) {
    		time = "1分钟前";
    	}
    	if (created_at <= befo_time.getTime() && created_at > minu_time.getTime()) {
    		// Whole minutes elapsed, rounded down: a comment 5.5 minutes old gives 330000 / 60000
    		// = 5, shown as "5分钟前".
    		time = ((int)(now_time.getTime() - created_at) / 60000) + "分钟前";
    	}
    	// Older than ten minutes but after 23:59:59 yesterday means today, so only the clock time
    	// is shown.
    	if (created_at <= minu_time.getTime() && created_at > yest_time.getTime()) {
    		DateFormat format = new SimpleDateFormat("HH:mm");
    		time = format.format(created_at);
    	}
    	if (created_at <= yest_time.getTime() && created_at > befo_yest_time.getTime()) {
    		DateFormat format = new SimpleDateFormat("昨天 HH:mm");
    		time = format.format(created_at);
    	}
    	if (created_at <= befo_yest_time.getTime() && created_at > yess_time.getTime()) {
    		DateFormat format = new SimpleDateFormat("MM-dd HH:mm");
    		time = format.format(created_at);
    	}
    	// A missing timestamp (0) falls here and prints the epoch date in local time.
    	if (created_at <= yess_time.getTime()) {
    		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    		time = format.format(created_at);
    	}
    	return time;
    }
    
    public static M4Comment[] loadComments(Context the_context, int the_api_resource, String the_sylatro_num,
    	int the_api_id, int the_load_page) {
    	String comment_array_label = "comments";
    	// The replies endpoint wraps its array under "replies"; every other resource uses
    	// "comments".
    	if (the_api_resource == R.string.api_comment_replies) { comment_array_label = "replies"; }
    	String api_uri = formatURI(the_context, the_context.getString(the_api_resource), 
    		the_sylatro_num, "" + the_api_id, "page=" + the_load_page);
		JSONObject json = APILoader.get(the_context, api_uri, HttpTypes.HTTP_GET, 200, false);
		JSONArray comments_array = jsonGetArray(json, comment_array_label);
		M4Comment[] comments = null;
		if (comments_array != null && comments_array.length() > 0) {
			comments = new M4Comment[comments_array.length()];
			for (int i = 0; i < comments_array.length(); i ++) {
				comments[i] = new M4Comment(the_context, jarrayGetObject(comments_array, i));
			}
		}
		return comments;
    }
    
    public static M4Comment[] loadOldest3Comments(Context the_context, int the_api_resource, 
    	String the_sylatro_num, int the_api_id) {
    	String api_uri = formatURI(the_context, the_context.getString(the_api_resource), 
    		the_sylatro_num, "" + the_api_id, "with_oldest");
		JSONObject json = APILoader.get(the_context, api_uri, HttpTypes.HTTP_GET, 200, false);
		// Reads the "oldest" array whatever resource was passed, unlike the other loaders, which
		// pick the label by resource.
		JSONArray comments_array = jsonGetArray(json, "oldest");
		M4Comment[] comments = null;
		if (comments_array != null && comments_array.length() > 0) {
			comments = new M4Comment[comments_array.length()];
			for (int i = 0; i < comments_array.length(); i ++) {
				comments[i] = new M4Comment(the_context, jarrayGetObject(comments_array, i));
			}
		}
		return comments;
    }
    
    public static M4Comment[] loadLatest4Comments(Context the_context, int the_api_resource, 
    	String the_sylatro_num, int the_api_id) { 		
    	String api_uri = formatURI(the_context, the_context.getString(the_api_resource), 
    		the_sylatro_num, "" + the_api_id, "limit=4&page=1");
		JSONObject json = APILoader.get(the_context, api_uri, HttpTypes.HTTP_GET, 200, false);
		String comment_array_label = "comments";
    	if (the_api_resource == R.string.api_comment_replies) { comment_array_label = "replies"; }
		JSONArray comments_array = jsonGetArray(json, comment_array_label);
		M4Comment[] comments = null;
		if (comments_array != null && comments_array.length() > 0) {
			comments = new M4Comment[comments_array.length()];
			for (int i = 0; i < comments_array.length(); i ++) {
				comments[i] = new M4Comment(the_context, jarrayGetObject(comments_array, i));
			}
		}
		return comments;
    }
}
