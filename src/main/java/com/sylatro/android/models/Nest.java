/*
 * Maps one nest record from JSON onto typed fields and flattens it back into a map. applyData
 * reads the top-level fields, the mobile picture URL from the nested picture object, and six
 * counters from the nested access_info object. Each lookup passes the field's current value as the
 * fallback, so a missing key keeps what an earlier call set. exportDataMap writes every field
 * under its JSON key, with picture holding the URL string instead of the object.
 */
package com.sylatro.android.models;

import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.Model;

import java.util.HashMap;

import org.json.JSONObject;

public class Nest extends Model {
	/**
	 * Values for nest_type, whose default is the same string as PUBLIC.
	 */
	public final static String PRIVATE ="private";
	public final static String PUBLIC ="public";

	private int likes=0;
	private int boards=0;
	private int follows=0;
	private int nodes_count=0;
	private int update_counts=0;
	private int nest_members_count=0;
	
	/**
	 * These six counters come from the nested access_info object, not from the top level.
	 */
	private int total_like=0;
	private int total_access=0;
	private int total_follow=0;
	private int today_total_like=0;
	private int today_total_follow=0;
	private int today_total_access=0;

	private String id=null;
	private String name=null;
	private String type =null;
	private String picture =null;
	private String sylatro_num=null;
	private String created_at =null;
	private String nest_type="public";
	
	private boolean is_vip=false;
	private boolean has_picture=false;
	private boolean is_following=false;
	private boolean nest_can_read=false;
	private boolean nest_can_write=false;
	public Nest(JSONObject json) {
		super(json);
		table="json";
	}
	
	public void applyData(JSONObject data){
		// Keeps the raw JSON alongside the parsed fields.
		this.data=data;
		this.id=Util.jsonGetString(data, "id", this.id);
		this.name=Util.jsonGetString(data, "name", this.name);
		this.type=Util.jsonGetString(data, "type", this.type);
		this.likes=Util.jsonGetInt(data, "likes", this.likes);
		this.boards=Util.jsonGetInt(data, "boards", this.boards);
		this.follows=Util.jsonGetInt(data, "follows", this.follows);
		this.is_vip=Util.jsonGetBoolean(data, "is_vip", this.is_vip);
		this.sylatro_num=Util.jsonGetString(data, "sylatro_num", this.sylatro_num);
		this.nest_type=Util.jsonGetString(data, "nest_type", this.nest_type);
		this.created_at=Util.jsonGetString(data, "created_at", this.created_at);
		this.nodes_count=Util.jsonGetInt(data, "nodes_count", this.nodes_count);
		this.has_picture=Util.jsonGetBoolean(data, "has_picture",this.has_picture);
		this.update_counts=Util.jsonGetInt(data, "update_counts",this.update_counts);
		this.is_following=Util.jsonGetBoolean(data, "is_following",this.is_following);
		this.nest_can_read=Util.jsonGetBoolean(data, "nest_can_read",this.nest_can_read);
		this.nest_can_write=Util.jsonGetBoolean(data, "nest_can_write",this.nest_can_write);
		this.nest_members_count=Util.jsonGetInt(data, "nest_members_count",this.nest_members_count);
		
		// Only the mobile entry of the picture object is kept; when that key is missing, picture
		// keeps its previous value.
		this.picture=Util.jsonGetString(Util.jsonGetObject(data, "picture"), "mobile", picture);
		// access_info is looked up once per counter, and a missing counter keeps its previous
		// value, which starts at 0.
		this.total_like=Util.jsonGetInt(Util.jsonGetObject(data, "access_info"), "total_like", this.total_like);
		this.total_follow=Util.jsonGetInt(Util.jsonGetObject(data, "access_info"), "total_follow", this.total_follow);
		this.total_access=Util.jsonGetInt(Util.jsonGetObject(data, "access_info"), "total_access", this.total_access);
		this.today_total_like=Util.jsonGetInt(Util.jsonGetObject(data, "access_info"), "today_total_like", this.today_total_like);
		this.today_total_follow=Util.jsonGetInt(Util.jsonGetObject(data, "access_info"), "today_total_follow", this.today_total_follow);
		this.today_total_access=Util.jsonGetInt(Util.jsonGetObject(data, "access_info"), "today_total_access", this.today_total_access);
	}

	public String getName(){
		return this.name;
	}
	
	public String getPicture(){
		return this.picture;
	}
	
	public String getSylatroNum(){
		return this.sylatro_num;
	}
	
	/**
	 * Builds a fresh map on each call with one entry per field, 24 in all. Ints and booleans are
	 * boxed, and null strings go in as null values, which HashMap allows.
	 */
	public HashMap<String, Object> exportDataMap(){
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("id", this.id);
		map.put("name", this.name);
		map.put("type", this.type);
		map.put("likes", this.likes);
		map.put("boards", this.boards);
		map.put("is_vip", this.is_vip);
		map.put("follows", this.follows);
		map.put("picture", this.picture);
		map.put("nest_type", this.nest_type);
		map.put("sylatro_num", this.sylatro_num);
		map.put("created_at", this.created_at);
		map.put("total_like", this.total_like);
		map.put("nodes_count", this.nodes_count);
		map.put("has_picture", this.has_picture);
		map.put("total_access", this.total_access);
		map.put("total_follow", this.total_follow);
		map.put("is_following", this.is_following);
		map.put("nest_can_read", this.nest_can_read);
		map.put("update_counts", this.update_counts);
		map.put("nest_can_write", this.nest_can_write);
		map.put("today_total_like", this.today_total_like);
		map.put("today_total_access", this.today_total_access);
		map.put("today_total_follow", this.today_total_follow);
		map.put("nest_members_count", this.nest_members_count);
		return map;
	}
}
