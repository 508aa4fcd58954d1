/*
 * Turns comment JSON into flat string-keyed maps for display, and fetches pages of comments or
 * replies from the API. applyData copies fields out of the JSON; when a key is absent, the field
 * keeps its current value. It also derives user ids from avatar URLs, and exportDataMap writes the
 * fields into a new map. Each static loader builds a request path and passes in a listener. The
 * listener's onComplete runs each array item through one reused Comment (applyData, then
 * exportDataMap) and stores the list and page number in the map the loader returned.
 */
package com.sylatro.android.models;

import android.content.Context;
import android.net.Uri;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.ApiLoader;
import com.sylatro.android.framework.data.Model;
import com.sylatro.android.framework.net.Http;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONObject;

public class Comment extends Model {

	private int id = 0;
	private String body = "";
	private String reply_to = "";
	private String comment_id = "";
	private long created_at = 0;

	// replies
	private HashMap<String, Object> replies = null;

	// user
	private String user_id = "";
	private String service = "";
	private String screen_name = "";
	private String avatar = "";

	// receiver
	private String receiver_id = "";
	private String receiver_service = "";
	private String receiver_name = "";
	private String receiver_avatar = "";

	private boolean is_default_avatar = true;

	/**
	 * True only when the JSON carried a "receiver" object. It decides whether receiver_id is
	 * derived and is exported so views can tell replies to someone apart.
	 */
	private boolean has_receiver = false;

	public Comment(JSONObject json) {
		super(json);
		table = "jsons";
	}

	/**
	 * Every lookup passes the field's current value as the default, so on a reused instance a
	 * missing key leaves the previous item's value in place.
	 */
	public void applyData(JSONObject json) {
		this.id = Util.jsonGetInt(json, "id", this.id);
		this.body = Util.jsonGetString(json, "body", this.body);
		this.reply_to = Util.jsonGetString(json, "reply_to", this.reply_to);
		this.comment_id = Util.jsonGetString(json, "comment_id",
				this.comment_id);

		this.created_at = Util.jsonGetLong(json, "created_at", this.created_at);

		// poster
		JSONObject poster = Util.jsonGetObject(json, "poster");
		this.avatar = Util.jsonGetString(poster, "avatar", this.avatar);
		this.service = Util.jsonGetString(poster, "service", this.service);
		this.screen_name = Util.jsonGetString(poster, "screen_name",
				this.screen_name);
		this.is_default_avatar = Util.jsonGetBoolean(poster,
				"is_default_avatar", this.is_default_avatar);

		Uri avatar_uri = Uri.parse(avatar);
		this.user_id = avatar_uri.getPathSegments().get(0);

		// receiver
		JSONObject receiver = Util.jsonGetObject(json, "receiver");
		this.receiver_name = Util.jsonGetString(receiver, "screen_name",
				this.receiver_name);
		this.receiver_avatar = Util.jsonGetString(receiver, "avatar",
				this.receiver_avatar);
		this.receiver_service = Util.jsonGetString(receiver, "service",
				this.receiver_service);
		this.has_receiver = (receiver != null);

		// receiver_id is derived the same way from the receiver avatar, but only when a receiver
		// object was present; otherwise it keeps its current value.
		if (has_receiver) {
			Uri receiver_avatar_uri = Uri.parse(receiver_avatar);
			this.receiver_id = receiver_avatar_uri.getPathSegments().get(0);
		}

		// replies
		JSONObject replies = Util.jsonGetObject(json, "replies");
		// Cleared first so that a reused instance does not export the replies of the item applied
		// before it.
		this.replies = null;
		if (replies != null) {
			this.replies = new HashMap<String, Object>();
			this.replies.put("total",
					Util.jsonGetInt(replies, "total", 0));
			JSONArray items_array = Util.jsonGetArray(replies, "items");
			if (items_array != null) {
				ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
				// A single instance is reused for every reply. exportDataMap builds a new map on
				// each call, so the list still holds one separate map per reply.
				Comment reply = new Comment(null);
				for (int i = 0; i < items_array.length(); ++i) {
					reply.applyData(Util.jarrayGetObject(items_array, i));
					items.add(reply.exportDataMap());
				}
				this.replies.put("items", items);
			}
		}
	}

	/**
	 * Builds a new map on each call with one key per field, ready for list adapters. "created_at"
	 * becomes a formatted string rather than the raw number.
	 */
	public HashMap<String, Object> exportDataMap() {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", this.id);
		map.put("body", this.body);
		map.put("reply_to", this.reply_to);
		map.put("comment_id", this.comment_id);
		// The stored value is multiplied by 1000 before formatting, so a value of 1400000000 is
		// passed on as 1400000000000, reading it as seconds and handing on milliseconds.
		map.put("created_at", Util.autoFormatTime(this.created_at * 1000));
		map.put("avatar", this.avatar);
		map.put("user_id", this.user_id);
		map.put("service", this.service);
		map.put("screen_name", this.screen_name);
		map.put("has_receiver", this.has_receiver);
		map.put("receiver_avatar", this.receiver_avatar);
		map.put("receiver_id", this.receiver_id);
		map.put("receiver_service", this.receiver_service);
		map.put("receiver_name", this.receiver_name);
		map.put("is_default_avatar", this.is_default_avatar);
		// The "replies" key is present only when the source JSON had a "replies" object.
		if (replies != null) {
			map.put("replies", this.replies);
		}
		return map;
	}

	/**
	 * Builds "/v1/{sylatro_num}/node/{id}/comments?page={page}". For example, "123456", 7 and page
	 * 2 give "/v1/123456/node/7/comments?page=2". The map returned here is the one onComplete
	 * fills with "page" and "comments".
	 */
	public static HashMap<String, Object> loadComments(Context context,
			String sylatro_num, int id, int page) {
		final HashMap<String, Object> map = new HashMap<String, Object>();
		String api = "/v1/" + sylatro_num + "/node/" + id + "/comments?page="
				+ page;
		ApiLoader.get(context, api, null, new Http.HttpListener() {
			@Override
			public void onProgress(long time, HttpRequestBase request,
					HttpResponse response) {
			}

			@Override
			public void onComplete(int statueCode, byte[] content,
					HttpResponse response) {
				// The body is decoded with the platform default charset. "page" falls back to 0
				// when the key is missing.
				JSONObject json = Util.toJSON(new String(content));
				map.put("page", Util.jsonGetInt(json, "page", 0));
				JSONArray comments_array = Util.jsonGetArray(json, "comments");
				// Without a "comments" array the map gets only "page", and the "comments" key
				// stays absent.
				if (comments_array != null) {
					Comment comment = new Comment(null);
					ArrayList<HashMap<String, Object>> comments = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < comments_array.length(); ++i) {
						comment.applyData(Util.jarrayGetObject(comments_array,
								i));
						comments.add(comment.exportDataMap());
					}
					map.put("comments", comments);
				}
			}

			@Override
			public void onTimeout(int timeout, HttpRequestBase request) {
			}

			@Override
			public void onError(Http.ErrorCode errorCode, Exception e) {
			}
		});
		return map;
	}

	/**
	 * Same flow as loadComments but for one comment's replies: "123456", 7 and page 2 give
	 * "/v1/123456/comments/7?page=2". Results land under "page" and "replies".
	 */
	public static HashMap<String, Object> loadReplies(Context context,
			String sylatro_num, int id, int page) {
		final HashMap<String, Object> map = new HashMap<String, Object>();
		String api = "/v1/" + sylatro_num + "/comments/" + id + "?page=" + page;
		ApiLoader.get(context, api, null, new Http.HttpListener() {
			@Override
			public void onProgress(long time, HttpRequestBase request,
					HttpResponse response) {
			}

			@Override
			public void onComplete(int statueCode, byte[] content,
					HttpResponse response) {
				JSONObject json = Util.toJSON(new String(content));
				map.put("page", Util.jsonGetInt(json, "page", 0));
				JSONArray replies_array = Util.jsonGetArray(json, "replies");
				if (replies_array != null) {
					// One instance is reused for all items; each exportDataMap call yields a fresh
					// map for the list.
					Comment reply = new Comment(null);
					ArrayList<HashMap<String, Object>> replies = new ArrayList<HashMap<String, Object>>();
					for (int i = 0; i < replies_array.length(); ++i) {
						reply.applyData(Util.jarrayGetObject(replies_array, i));
						replies.add(reply.exportDataMap());
					}
					map.put("replies", replies);
				}
			}

			@Override
			public void onTimeout(int timeout, HttpRequestBase request) {
			}

			@Override
			public void onError(Http.ErrorCode errorCode, Exception e) {
			}
		});
		return map;
	}
}
