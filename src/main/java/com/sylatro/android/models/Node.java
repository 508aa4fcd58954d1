/*
 * Parses a content node from JSON into typed fields and flattens them back into a map. It also
 * stores and reads the raw JSON string in the local jsons table, keyed by uri. Photo and Video
 * extend it, calling applyData and exportDataMap here first before adding their own fields.
 */
package com.sylatro.android.models;

import android.content.ContentValues;

import com.sylatro.android.framework.action.Response;
import com.sylatro.android.framework.core.Util;
import com.sylatro.android.framework.data.Database;
import com.sylatro.android.framework.data.Model;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Node extends Model {
	protected int id_v1=0;
	protected int comments=0;
	
	protected String id=null;
	protected String uri=null;
	protected String type=null;
	protected String uri_v1=null;
	protected String board_id=null;
	protected String created_at=null;
	protected String updated_at=null;
	protected String category_id=null;
	protected String published_at=null;
	protected String category_name=null;
	protected String category_type=null;
	
	protected boolean has_pined=false;
	
	public Node(JSONObject json){
		super(json);
		// Matches the table name that getLocalData queries.
		table="jsons";
	}
	
	public void applyData(JSONObject data){
		this.data=data;
		this.id_v1=Util.jsonGetInt(data,"id_v1",this.id_v1);
		this.comments=Util.jsonGetInt(data,"comments",this.comments);

		this.id=Util.jsonGetString(data,"id",this.id);
		this.uri=Util.jsonGetString(data,"uri",this.uri);
		this.type=Util.jsonGetString(data,"type",this.type);
		this.uri_v1=Util.jsonGetString(data,"uri_v1",this.uri_v1);
		this.board_id=Util.jsonGetString(data,"board_id",this.board_id);
		this.created_at=Util.jsonGetString(data,"created_at",this.created_at);
		this.updated_at=Util.jsonGetString(data,"updated_at",this.updated_at);
		this.published_at=Util.jsonGetString(data,"published_at",this.published_at);
		
		this.has_pined=Util.jsonGetBoolean(data,"has_pined",this.has_pined);
		
		// Category id, name and type come from the nested category object.
		JSONObject cate=Util.jsonGetObject(data, "category");
		this.category_id=Util.jsonGetString(cate,"id",this.category_id);
		this.category_name=Util.jsonGetString(cate,"name",this.category_name);
		this.category_type=Util.jsonGetString(cate,"type",this.category_type);
		
		// Fall back to the numeric tail of the uri when no id_v1 was given
		if(this.uri!=null && this.id_v1==0){
			try{
				this.id_v1=Integer.parseInt(this.uri.substring(this.uri.lastIndexOf("/")+1));
			}catch(NumberFormatException e){
				// tail is not numeric; id_v1 stays 0
			}
		}
	}
	
	public HashMap<String, Object> exportDataMap(){
		HashMap<String, Object> map=new HashMap<String, Object>();
		map.put("id_v1", this.id_v1);
		map.put("comments", this.comments);
		map.put("id", this.id);
		map.put("uri", this.uri);
		map.put("type", this.type);
		map.put("uri_v1", this.uri_v1);
		map.put("board_id", this.board_id);
		map.put("created_at", this.created_at);
		map.put("updated_at", this.updated_at);
		map.put("published_at", this.published_at);
		map.put("category_id", this.category_id);
		map.put("category_name", this.category_name);
		map.put("category_type", this.category_type);
		map.put("has_pined", this.has_pined);
		return map;
	}
	
	/**
	 * Writes the uri and JSON string as one row, passing "uri=?" with this uri as the match
	 * condition; the context comes from the response's request.
	 */
	public void saveData(Response response, String uri, String jsonString){
		ContentValues values=new ContentValues();
		values.put("uri", uri);
		values.put("json", jsonString);
		save(response.getRequest().getContext(),"uri=?",new String[]{uri},values);
	}
	
	/**
	 * Returns the json column of the first row whose uri matches, or null when the select gives
	 * null or no rows.
	 */
	public String getLocalData(Response response, String uri){
		String result=null;
		String[] cols=new String[]{"uri","json"};
		String conditions="uri=?";
		String[] arguments=new String[]{uri};
		ArrayList<HashMap<String, Object>> lists=Database.select(response.getRequest().getContext(), "jsons", cols, conditions, arguments);
		if(lists!=null && lists.size()>0){
			result=(String) lists.get(0).get("json");
		}
		return result;
	}
}
