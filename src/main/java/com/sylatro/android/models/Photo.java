/*
 * Adds photo fields to a node: title, filename, description, and two image URLs taken from the
 * mobile@2x entry of the content_url and thumbnail objects.
 */
package com.sylatro.android.models;

import com.sylatro.android.framework.core.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class Photo extends Node{
	public static final int VIEW_MODE_STANDARD=0;
	public static final int VIEW_MODE_SIMPLE=1;
	public static final int VIEW_MODE_POPUP=2;
	
	protected String image=null;
	protected String title=null;
	protected String filename=null;
	protected String thumbnail=null;
	protected String description=null;
	
	public Photo(JSONObject json) {
		super(json);
	}
	
	@Override
	public void applyData(JSONObject data){
		super.applyData(data);
		
		title=Util.jsonGetString(data,"title",title);
		filename=Util.jsonGetString(data,"filename",filename);
		description=Util.jsonGetString(data,"description",description);
		
		// A missing entry keeps the previous image value, which is null at first.
		image=Util.jsonGetString(Util.jsonGetObject(data,"content_url"),"mobile@2x",image);
		thumbnail=Util.jsonGetString(Util.jsonGetObject(data,"thumbnail"),"mobile@2x",thumbnail);
	}
	
	@Override
	public HashMap<String, Object> exportDataMap(){
		HashMap<String, Object> map=super.exportDataMap();
		map.put("image", this.image);
		map.put("title", this.title);
		map.put("filename", this.filename);
		// The thumbnail URL is exported under both picture and thumbnail, so readers of either key
		// get it.
		map.put("picture", this.thumbnail);
		map.put("thumbnail", this.thumbnail);
		map.put("description", this.description);
		return map;
	}
}
