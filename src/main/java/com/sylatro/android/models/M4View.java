/*
 * Holds one app view built from server JSON and keeps its content lists in sync with the views and
 * category APIs. setData reads layout images and modes from the header, view and section objects,
 * rebuilds the pinned nodes, and rebuilds either the category list or the node list depending on
 * use_category. loadAPI reloads the whole view, loadWithLast merges first-page items in at the
 * front, and loadWithPage appends the next page. Both incremental loads skip items whose uri is
 * already present, then write the object back into M4App.views at viewIndex.
 */
package com.sylatro.android.models;

import android.content.Context;

import com.sylatro.android.libs.APILoader;
import com.sylatro.android.libs.HttpTypes;
import com.sylatro.android.libs.bases.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.R;

public class M4View extends Model {
	/**
	 * Compared against type in setData: TYPE_MORE makes icon a plain string, and TYPE_PHOTOS picks
	 * the gallery background image.
	 */
	public static final String TYPE_WEBVIEW="webview";
	public static final String TYPE_ARTICLE="article";
	public static final String TYPE_WEIBO="sina_weibo";
	public static final String TYPE_NEWS="news";
	public static final String TYPE_PHOTOS="photos";
	public static final String TYPE_AUDIOS="audios";
	public static final String TYPE_VIDEOS="videos";
	public static final String TYPE_ABOUT="about";
	public static final String TYPE_SETTING="settings";
	public static final String TYPE_MORE="more";
	public static final String TYPE_FAVS="favs";

	public static final int VIEW_MODE_STANDARD=0;
	public static final int VIEW_MODE_SIMPLE=1;
	
	private Context context=null;
	
	public String type="";
	/**
	 * Slot of this view in the shared M4App.views list, also handed to every child node and
	 * category; -1 until the constructor sets it.
	 */
	public int viewIndex=-1;
	
	public String section_background="";
	public String section_cell_background="";
	public String section_empty_view="";
	public String section_category_background="";
	public String section_category_background_description="";
	public String section_category_background_icon="";
	public int section_mode=M4View.VIEW_MODE_STANDARD;
	public String view_background="";
	public String view_navigation_background="";
	public String view_pull_down_background="";
	public String view_pull_down_icon="";
	public String view_pull_up_background="";
	public String view_pull_up_icon="";
	public int view_mode=M4View.VIEW_MODE_STANDARD;
	public String header_background="";
	public String header_title_image="";
	
	public int position=0;
	/**
	 * Chooses where items go: true fills cates, false fills nodes; pines are filled in both cases.
	 */
	public boolean use_category=false;
	
	/**
	 * setData replaces these only when the response has the matching key, so a partial response
	 * keeps the earlier sub-object.
	 */
	public JSONObject header=null;
	public JSONObject section=null;
	public JSONObject page=null;
	public JSONArray data=null;
	public JSONObject rawJson=null;
	
	public ArrayList<M4Node> nodes=new ArrayList<M4Node>();
	public ArrayList<M4Node> pines=new ArrayList<M4Node>();
	public ArrayList<M4Category> cates=new ArrayList<M4Category>();
	
	public M4View(Context con, JSONObject json, int index){
		super();
		this.uri=jsonGetString(json,"uri",this.uri);
		this.rawJson=json;
		this.context=con;
		this.viewIndex=index;
		if(json!=null)this.setData(json);
	}
	
	public boolean loadAPI(){
		// Requests the first page together with pinned items; setData then rebuilds the lists from
		// scratch and pageCount restarts at 1.
		String api=formatURI(context,context.getString(R.string.api_app_views),M4App.sylatro_num,this.uri,"with_pined&limit="+LIMIT);
		JSONObject json=APILoader.get(context, api,HttpTypes.HTTP_GET,200);
		if(json!=null){
			this.setData(json);
			this.dataLoaded=true;
			this.pageCount=1;
			return true;
		}else return false;
	}
	
	public boolean loadWithLast(){
		boolean dataChanged=false;
		String api=formatURI(context,context.getString(R.string.api_app_views),M4App.sylatro_num,this.uri,"limit="+LIMIT+"&page=1");
		JSONArray items=this.jsonGetArray(APILoader.get(context, api,HttpTypes.HTTP_GET,200), "items");
		if(items==null)return false;
		if(use_category){
			// Walks backward while inserting at index 0 so new categories keep server order: new
			// A, B, C are inserted as C, then B, then A, giving A, B, C ahead of the old ones.
			for(int i=items.length()-1;i>=0;i--){
				JSONObject item=this.jarrayGetObject(items, i);
				if(item==null || checkExists(item))continue;
				// Shifts every existing cateIndex by one so the indices still match list positions
				// after the front insertion.
				for(M4Category cate:this.cates)cate.cateIndex++;
				this.cates.add(0,new M4Category(context,item,this.viewIndex,0));
				dataChanged=true;
			}
			// Writes this object back into the shared views list; viewIndex must be a valid slot
			// there.
			M4App.views.set(this.viewIndex, this);
		}else{
			// Walks forward while inserting at index 0, so new nodes end up in reverse server
			// order: new A, B become B, A ahead of the old nodes. Each new node gets index 0 and
			// every existing nodeIndex shifts by one.
			for(int i=0;i<items.length();i++){
				JSONObject item=this.jarrayGetObject(items, i);
				if(item==null || checkExists(item))continue;
				for(M4Node node:this.nodes)node.nodeIndex++;
				this.nodes.add(0,new M4Node(context,item,this.viewIndex,-1,0));
				dataChanged=true;
			}
			M4App.views.set(this.viewIndex, this);
		}
		return dataChanged;
	}
	
	public boolean loadWithPage(){
		boolean dataChanged=false;
		// Uses the category endpoint, not the views endpoint, and asks for the page after
		// pageCount.
		String api=formatURI(context,context.getString(R.string.api_app_category),M4App.sylatro_num,uri,"limit="+LIMIT+"&page="+(this.pageCount+1));
		JSONArray items=jsonGetArray(APILoader.get(context, api,HttpTypes.HTTP_GET,200), "items");
		if(items!=null && items.length()>=1){
			if(use_category){
				for(int i=0;i<items.length();i++){
					JSONObject item=this.jarrayGetObject(items, i);
					if(item==null || checkExists(item))continue;
					this.cates.add(new M4Category(context,item,this.viewIndex,cates.size()));
					dataChanged=true;
				}
				// pageCount advances only when the list holds full pages. If LIMIT were 20 and
				// pageCount 1, it moves to 2 only at 40 or more categories. A short page leaves
				// pageCount unchanged, so the same page is requested again and checkExists drops
				// the repeats.
				if(dataChanged && cates.size()>=(this.pageCount+1)*LIMIT)this.pageCount++;
				M4App.views.set(this.viewIndex, this);
			}else{
				for(int i=0;i<items.length();i++){
					JSONObject item=this.jarrayGetObject(items, i);
					if(item==null || checkExists(item))continue;
					// The index continues after pins and loaded nodes: with 2 pines and 20 nodes,
					// the next node gets 22.
					this.nodes.add(new M4Node(context,item,this.viewIndex,-1,pines.size()+nodes.size()));
					dataChanged=true;
				}
				if(dataChanged && nodes.size()>=(this.pageCount+1)*LIMIT)this.pageCount++;
				M4App.views.set(this.viewIndex, this);
			}
		}
		return dataChanged;
	}
	
	/**
	 * Reports whether the item's uri matches an entry of the active list (cates or nodes, per
	 * use_category) by linear scan. An item without a uri never counts as a duplicate, and pines
	 * are not checked.
	 */
	private boolean checkExists(JSONObject item){
		boolean ret=false;
		if(item==null)return false;
		if(use_category){
			for(int i=0;i<this.cates.size();i++){
				String uri=jsonGetString(item,"uri",null);
				if(uri!=null && cates.get(i).uri.equals(uri)){
					ret=true;
					break;
				}
			}
		}else{
			for(int i=0;i<this.nodes.size();i++){
				String uri=jsonGetString(item,"uri",null);
				if(uri!=null && nodes.get(i).uri.equals(uri)){
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	
	protected void setData(JSONObject json){
		System.out.println("view"+json.toString());
		// Each read falls back to the field's current value, so repeated calls overwrite only what
		// the response carries.
		this.title=jsonGetString(json,"title",this.title);
		this.type=jsonGetString(json,"type",this.type);
		this.position=jsonGetInt(json,"position",this.position);
		// Read before the items are parsed, so a response that flips use_category changes which
		// list is rebuilt below, and the other list keeps its old content.
		this.use_category=jsonGetBoolean(json,"use_category",this.use_category);
		
		if(json.has("header"))this.header=jsonGetObject(json,"header");
		if(json.has("view"))this.page=jsonGetObject(json,"view");
		this.view_mode=jsonGetInt(page,"mode",this.view_mode);
		
		if(json.has("section"))this.section=jsonGetObject(json,"section");
		this.section_category_background_description=jsonGetString(section,"category_background_description",section_category_background_description);
		this.section_category_background_icon=jsonGetString(jsonGetObject(section,"category_background_icon"),IMAGE_TYPE,section_category_background_icon);
		this.section_mode=jsonGetInt(section,"mode",this.section_mode);
		// For the more view the icon is a plain string; for every other type it is an object keyed
		// by IMAGE_TYPE.
		if(TYPE_MORE.equals(type)){
			this.icon=jsonGetString(json,"icon",this.icon);
		}else{
			this.icon=jsonGetString(jsonGetObject(json,"icon"),IMAGE_TYPE,this.icon);
		}
		this.header_background=jsonGetString(jsonGetObject(header,"background_image"),IMAGE_TYPE,header_background);
		this.header_title_image=jsonGetString(jsonGetObject(header,"head_title_image"),IMAGE_TYPE,header_title_image);
		this.view_background=jsonGetString(jsonGetObject(page,"background_image"),IMAGE_TYPE,view_background);
		this.view_pull_down_background=jsonGetString(jsonGetObject(page,"pull_down_background"),IMAGE_TYPE,view_pull_down_background);
		this.view_pull_up_background=jsonGetString(jsonGetObject(page,"pull_up_background"),IMAGE_TYPE,view_pull_up_background);
		this.view_pull_down_icon=jsonGetString(jsonGetObject(page,"pull_down_icon"),IMAGE_TYPE,view_pull_down_icon);
		this.view_pull_up_icon=jsonGetString(jsonGetObject(page,"pull_up_icon"),IMAGE_TYPE,view_pull_up_icon);
		this.view_navigation_background=jsonGetString(jsonGetObject(page,"navigation_background_image"),IMAGE_TYPE,view_navigation_background);
		this.section_background=jsonGetString(jsonGetObject(section,"background_image"),IMAGE_TYPE,section_background);
		this.section_cell_background=jsonGetString(jsonGetObject(section,"cell_background_image"),IMAGE_TYPE,section_cell_background);
		this.section_empty_view=jsonGetString(jsonGetObject(section,"empty_view"),IMAGE_TYPE,section_empty_view);
		if(TYPE_PHOTOS.equals(type)){
			this.section_category_background=jsonGetString(jsonGetObject(section,"gallery_background_image"),IMAGE_TYPE,section_category_background);
		}else{
			this.section_category_background=jsonGetString(jsonGetObject(section,"category_background_image"),IMAGE_TYPE,section_category_background);
		}
		
		this.data=jsonGetArray(json,"data");
		JSONArray pined=jsonGetArray(json,"pined");
		// Pins are rebuilt before the items so that pines.size() below is final; pinned node
		// indices start at 0.
		this.pines.clear();
		if(pined!=null && pined.length()>0){
			for(int i=0;i<pined.length();i++)this.pines.add(new M4Node(context,this.jarrayGetObject(pined, i),this.viewIndex,-1,i));
		}
		
		JSONArray items=jsonGetArray(json,"items");
		if(use_category){
			cates.clear();
			if(items!=null && items.length()>0){
				for(int i=0;i<items.length();i++)cates.add(new M4Category(context,jarrayGetObject(items, i),this.viewIndex,i));
			}
		}else{
			nodes.clear();
			if(items!=null && items.length()>0){
				// Item nodes are numbered after the pins: with 2 pins and 3 items, the items get
				// indices 2, 3 and 4.
				for(int i=0;i<items.length();i++)nodes.add(new M4Node(context,this.jarrayGetObject(items,i),this.viewIndex,-1,pines.size()+i));
			}
		}
	}
	
	/**
	 * Only categories get their own release call; nodes and pins are just dropped, and all three
	 * lists are emptied whatever use_category is.
	 */
	public void release(){
		if(use_category){
			for(int i=0;i<cates.size();i++)cates.get(i).release();
		}
		cates.clear();
		nodes.clear();
		pines.clear();
	}
}
