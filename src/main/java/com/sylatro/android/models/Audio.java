/*
 * Extends Node with track data. applyData runs Node's parsing first, then takes title, artist,
 * description and has_artwork, the artwork URL from the "mobile@2x" key of "artwork", and the mp3
 * URL from the "mobile" key of "content_url". exportDataMap adds all of these to Node's map.
 */
package com.sylatro.android.models;

import com.sylatro.android.framework.core.Util;

import java.util.HashMap;

import org.json.JSONObject;

public class Audio extends Node {

	protected String title = null;
	protected String artist = null;
	protected String artwork = null;
	protected String description = null;
	protected String mp3 = null;
	protected boolean has_artwork = false;
	
	public Audio(JSONObject data) {
		super(data);
	}
	
	public void applyData(JSONObject data) {
		
		super.applyData(data);
		
		title = Util.jsonGetString(data, "title", title);
		artist = Util.jsonGetString(data, "artist", artist);
		description = Util.jsonGetString(data, "description", description);
		// has_artwork is read from the JSON flag itself, not from whether an artwork URL was
		// found.
		has_artwork = Util.jsonGetBoolean(data, "has_artwork", has_artwork);
		
		artwork = Util.jsonGetString(Util.jsonGetObject(data, "artwork"), "mobile@2x", artwork);
		mp3 = Util.jsonGetString(Util.jsonGetObject(data, "content_url"), "mobile", mp3);
	}
	
	public HashMap<String, Object> exportDataMap() {
		
		HashMap<String, Object> map = super.exportDataMap();
		
		map.put("mp3", mp3);
		map.put("title", title);
		map.put("artist", artist);
		map.put("artwork", artwork);
		map.put("description", description);
		map.put("has_artwork", has_artwork);
		
		return map;
	}
}
