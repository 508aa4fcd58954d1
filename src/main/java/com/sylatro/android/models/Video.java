/*
 * Adds video fields to a node: title, length as seconds and as a duration string, description, a
 * thumbnail flag, and two URLs from nested objects.
 */
package com.sylatro.android.models;

import com.sylatro.android.framework.core.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class Video extends Node {
	protected int seconds = 0;
	protected String title =null;
	protected String duration =null;
	protected String thumbnail=null;
	protected String description=null;
	protected String content_url=null;
	protected boolean has_thumbnail=false;
	
	public Video(JSONObject json) {
		super(json);
	}
	
	@Override
	public void applyData(JSONObject data){
		// Node fields are parsed first; the video fields below then fall back to their current
		// values when a key is missing.
		super.applyData(data);
		
		this.title=Util.jsonGetString(data, "title", title);
		this.seconds=Util.jsonGetInt(data, "seconds", seconds);
		this.duration=Util.jsonGetString(data, "duration", duration);
		this.description=Util.jsonGetString(data, "description", description);
		this.has_thumbnail=Util.jsonGetBoolean(data, "has_thumbnail", has_thumbnail);
		
		// The thumbnail comes from the mobile@2x entry, while the playable URL below comes from
		// the mobile entry of content_url; Photo uses mobile@2x for both.
		this.thumbnail=Util.jsonGetString(Util.jsonGetObject(data, "thumbnail"), "mobile@2x", thumbnail);
		this.content_url=Util.jsonGetString(Util.jsonGetObject(data, "content_url"), "mobile", content_url);
	}
	
	@Override
	public HashMap<String, Object> exportDataMap(){
		HashMap<String, Object> map=super.exportDataMap();
		map.put("title", this.title);
		map.put("seconds", this.seconds);
		map.put("duration", this.duration);
		map.put("thumbnail", this.thumbnail);
		map.put("description", this.description);
		map.put("content_url", this.content_url);
		map.put("has_thumbnail", this.has_thumbnail);
		return map;
	}
}
