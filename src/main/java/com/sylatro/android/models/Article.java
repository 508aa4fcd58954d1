/*
 * Extends Node with article text. applyData lets Node apply its part of the JSON first, then reads
 * body, title, headline and the "mobile@2x" picture URL. exportDataMap adds these fields to Node's
 * map.
 */
package com.sylatro.android.models;

import com.sylatro.android.framework.core.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class Article extends Node {

	protected String body = null;
	protected String title = null;
	protected String picture = null;
	protected String headline = null;
	/**
	 * Starts as true, and applyData here never changes it, so every exported article reports a
	 * picture.
	 */
	protected boolean has_picture = true;
	
	public Article(JSONObject data) {
		super(data);
	}
	
	public void applyData(JSONObject data) {
		
		super.applyData(data);
		
		body = Util.jsonGetString(data, "body", body);
		title = Util.jsonGetString(data, "title", title);
		headline = Util.jsonGetString(data, "headline", headline);
		picture = Util.jsonGetString(Util.jsonGetObject(data, "picture"), "mobile@2x", picture);
	}
	
	public HashMap<String, Object> exportDataMap() {
		
		HashMap<String, Object> map = super.exportDataMap();
		
		map.put("body", body);
		map.put("title", title);
		map.put("headline", headline);
		map.put("picture", picture);
		map.put("has_picture", has_picture);
		// The reader and preview read the summary as description (share text) and the reader's
		// stylesheet as css.
		map.put("description", headline);
		map.put("css", "http://static.example/style/css/webview.min.css");
		
		return map;
	}
}
