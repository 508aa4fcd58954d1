/*
 * Static helpers with no shared state, covering Android device queries, null-tolerant JSON access,
 * string and time formatting, screen-proportional sizing and simple input checks. Most getters
 * swallow exceptions and return a caller-supplied default, null, or an empty JSON container
 * instead of throwing. Time display flows from autoFormatTime(String) through Date.parse into
 * autoFormatTime(long), which picks a pattern and hands it to formatTimeString(long, String). The
 * pixel helpers all funnel into getRealScalePx, which scales a value by the ratio of the real
 * screen dimension to a fixed base.
 */
package com.sylatro.android.framework.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
	
	/**
	 * True when the running SDK level is below api, e.g. SDK 19 with api 21 gives true; equal
	 * levels give false.
	 */
	public static boolean lessThenApi(int api) {
		return Build.VERSION.SDK_INT<api;
	}
	
	public static String getDeviceID(Context context) {
		String ID = null;
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String DeviceID = tm.getDeviceId();
			String AndroidID = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Combines both hashes into a 128-bit UUID; if either identifier is null, hashCode
			// throws, the catch swallows it and the method returns null.
			UUID uuid = new UUID(AndroidID.hashCode(), DeviceID.hashCode());
			ID = uuid.toString();
			// Strips the dashes so the result is 32 hex characters.
			ID = ID.replaceAll("-", "");
		} catch (Exception e) {
		}
		return ID;
	}

	public static boolean isWifi(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network the info is null, so the result is false rather than an
		// exception.
		return activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static String getIp(Context context) {
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			// Returns the first non-loopback address in enumeration order, which may be IPv6,
			// where upper-casing only changes the hex letters; no match or any exception yields
			// null.
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						return addr.getHostAddress().toUpperCase();
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static double[] getLocation(Context context) {
		LocationManager manager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		Location loc = manager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Reads only the last cached GPS fix without requesting a new one; with no fix both
		// coordinates are 0.
		return new double[] { (loc != null) ? loc.getLatitude() : 0,
				(loc != null) ? loc.getLongitude() : 0 };
	}

	public static String ucfirst(String str) {
		// Throws on an empty or null str because substring(0, 1) needs at least one character.
		String ucfirst = str.substring(0, 1).toUpperCase();
		return ucfirst + str.substring(1);
	}

	public static String ucwords(String str) {
		// Upper-cases every character, not only the first of each word.
		return str.toUpperCase();
	}

	public static String lcfirst(String str) {
		String lcfirst = str.substring(0, 1).toLowerCase();
		return lcfirst + str.substring(1);
	}

	public static String lcwords(String str) {
		return str.toLowerCase();
	}
	
	public static String jsonGetString(JSONObject json,String name,String defValue){
		try {
			// The isNull check makes a JSON null value return defValue instead of being read as a
			// string.
			if(json!=null&&json.length()>0&&json.has(name)&&!json.isNull(name)){
				defValue=json.getString(name);
			}
		} catch (Exception e) {
		}
		return defValue;
	}

	public static int jsonGetInt(JSONObject json,String name,int defValue){
		try {
			// A missing key, a JSON null or a value getInt cannot convert throws inside the try,
			// so defValue comes back in each case.
			if(json!=null&&json.length()>0&&json.has(name)){
				defValue=json.getInt(name);
			}
		} catch (Exception e) {
		}
		return defValue;
	}

	public static long jsonGetLong(JSONObject json,String name,long defValue){
		try {
			if(json!=null&&json.length()>0&&json.has(name)){
				defValue=json.getLong(name);
			}
		} catch (Exception e) {
		}
		return defValue;
	}

	public static boolean jsonGetBoolean(JSONObject json,String name,boolean defValue){
		try {
			if(json!=null&&json.length()>0&&json.has(name)){
				defValue=json.getBoolean(name);
			}
		} catch (Exception e) {
		}
		return defValue;
	}
	
	/**
	 * Unlike the array-based getters, returns null rather than an empty object when the key is
	 * missing or does not hold an object.
	 */
	public static JSONObject jsonGetObject(JSONObject json,String name){
		try {
			if(json!=null&&json.length()>0&&json.has(name)){
				return json.getJSONObject(name);
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	public static JSONArray jsonGetArray(JSONObject json,String name){
		try {
			if(json!=null&&json.length()>0&&json.has(name)){
				return json.getJSONArray(name);
			}
		} catch (Exception e) {
		}
		return null;
	}
	

	public static String jarrayGetString(JSONArray json,int index,String defValue){
		try {
			// A negative index passes the bound check but fails inside the try, so indexes out of
			// range on either side give defValue.
			if(json!=null&&json.length()>0&&index<json.length()&&!json.isNull(index)){
				defValue=json.getString(index);
			}
		} catch (Exception e) {
		}
		return defValue;
	}
	
	public static int jarrayGetInt(JSONArray json,int index,int defValue){
		try {
			if(json!=null&&json.length()>0&&index<json.length()){
				defValue=json.getInt(index);
			}
		} catch (Exception e) {
		}
		return defValue;
	}
	
	public static boolean jarrayGetBoolean(JSONArray json,int index,boolean defValue){
		try {
			if(json!=null&&json.length()>0&&index<json.length()){
				defValue=json.getBoolean(index);
			}
		} catch (Exception e) {
		}
		return defValue;
	}
	
	public static JSONObject jarrayGetObject(JSONArray json,int index){
		try {
			if(json != null && json.length()>0 && index < json.length()){
				return json.getJSONObject(index);
			}
		} catch (Exception e) {
		}
		// Falls back to an empty JSONObject so callers can chain further reads without a null
		// check.
		return new JSONObject();
	}
	
	public static JSONArray jarrayGetArray(JSONArray json, int index){
		try {
			if(json != null && json.length() >0 && index < json.length()){
				return json.getJSONArray(index);
			}
		} catch (Exception e) {
		}
		// Same empty-container fallback, here an empty JSONArray.
		return new JSONArray();
	}
	
	public static int parseInt(String str,int defValue){
		try {
			if(str!=null){
				// Malformed text such as "12a" or numbers beyond the int range throw
				// NumberFormatException and keep defValue.
				defValue=Integer.parseInt(str);
			}
		} catch (Exception e) {
		}
		return defValue;
	}
	
	public static boolean parseBoolean(String str,boolean defValue){
		try {
			if(str!=null){
				// Boolean.parseBoolean never throws: only "true" in any letter case gives true, so
				// "yes" yields false, not defValue; defValue is used only for null.
				defValue=Boolean.parseBoolean(str);
			}
		} catch (Exception e) {
		}
		return defValue;
	}
	/**
	 * 把字符串转成JSON对象
	 * @param str
	 * @return
	 */
	public static JSONObject toJSON(String str){
		try {
			if(str!=null){
				return new JSONObject(str);
			}
		} catch (Exception e) {
			// Malformed JSON is logged at debug level and null is returned.
			Log.d("Max-Util", e.toString());
		}
		return null;
	}
	/**
	 * 把字符串转成JSONArray
	 * @param str
	 * @return
	 */
	public static JSONArray toJSONArray(String str) {
		try {
			if(str!=null){
				return new JSONArray(str);
			}
		} catch (Exception e) {
			Log.d("Max-Util", e.toString());
		}
		return null;
	}
	
	/**
	 * 把字符串当成时间来转换成long
	 * @param str
	 * @return
	 */
	public static long getTimeFromString(String str){
		long time=0;
		try {
			// Null or unparseable text throws inside the try, so the result stays 0.
			time=Date.parse(str);
		} catch (Exception e) {}
		return time;
	}
	
	/**
	 * 指定format把时间字符串转成字符串
	 * @param time 时间字符串
	 * @param format 格式
	 * @return
	 */
	public static String formatTimeString(String time,String format){
		// Unlike getTimeFromString, an unparseable string makes the Date constructor throw
		// IllegalArgumentException to the caller.
		return (time!=null&&time.length()>0)?formatTimeString(new Date(time).getTime(),format):null;
	}
	/**
	 * 根据format把long(毫秒级)型转化成字符串
	 * @param time 毫秒级
	 * @param format 格式
	 * @return
	 */
	public static String formatTimeString(long time,String format){
		String str=null;
		// Zero or negative milliseconds, i.e. the epoch or earlier, give null rather than a
		// formatted date.
		if(time>0){
			// A new SimpleDateFormat is built per call, using the default locale and time zone.
			SimpleDateFormat sdf=new SimpleDateFormat(format);
			str=sdf.format(time);
		}
		return str;
	}
	/**
	 * 根据时间的顺序格式化
	 * 一年前及更早的内容格式为：yyyy-MM-dd HH:mm
	 * 一年内前天及更早的内容格式为：MM-dd HH:mm 
	 * 昨天的内容格式为：昨天  HH:mm
	 * 今天的内容格式为：今天  HH:mm
	 * 10分钟内显示为多少分钟以前
	 * 大于half未超过一分钟显示为1分钟前
	 * half分钟内显示为刚刚
	 * @param time 时间字符串
	 * @return
	 */
	public static String autoFormatTime(String time){
		// Date.parse is outside any try, so unparseable text throws to the caller.
		return (time!=null&&time.length()>0)?autoFormatTime(Date.parse(time)):null;
	}
	
	/**
	 * 根据时间的顺序格式化
	 * 一年前及更早的内容格式为：yyyy-MM-dd HH:mm
	 * 一年内前天及更早的内容格式为：MM-dd HH:mm 
	 * 昨天的内容格式为：昨天  HH:mm
	 * 今天的内容格式为：今天  HH:mm
	 * 10分钟内显示为多少分钟以前
	 * 大于half未超过一分钟显示为1分钟前
	 * half分钟内显示为刚刚
	 * @param time 毫秒级
	 * @return
	 */
	public static String autoFormatTime(long time){
		String str=null;
		if(time>0){
			Date date=new Date();
			// The deprecated Date constructor normalizes out-of-range fields, so subtracting a
			// minute at hh:00 rolls back into the previous hour, and a day of minus one on the
			// first of a month rolls into the previous month.
			Date lastminute=new Date(date.getYear(),date.getMonth(),date.getDate(),date.getHours(),date.getMinutes()-1,date.getSeconds());
			Date tenminute=new Date(date.getYear(),date.getMonth(),date.getDate(),date.getHours(),date.getMinutes()-10,date.getSeconds());
			// Boundaries at the end of yesterday and of the day before it, both at 23:59:59 local
			// time.
			Date yesterday=new Date(date.getYear(),date.getMonth(),date.getDate()-1,23,59,59);
			Date beforeyesterday=new Date(date.getYear(),date.getMonth(),date.getDate()-2,23,59,59);
			Date lastyear=new Date(date.getYear()-1,date.getMonth(),date.getDate(),date.getHours(),date.getMinutes(),date.getSeconds());
			//某一年的
			String timeformat="";
			// The following checks test disjoint ranges from oldest to newest; whichever matches
			// supplies a SimpleDateFormat pattern, in which digits and non-ASCII characters print
			// literally.
			if(time<=lastyear.getTime()){
				timeformat="yyyy-MM-dd HH:mm";
			}
			//小于等于前天末且大于去年同一时刻
			if(time<=beforeyesterday.getTime()&&time>lastyear.getTime()){
				timeformat="MM-dd HH:mm";
			}
			//小于等于昨天末且大于前天末
			if(time<=yesterday.getTime()&&time>beforeyesterday.getTime()){
				timeformat="昨天 HH:mm";
			}
			//小于等于10分钟前且大于昨天末
			if(time<=tenminute.getTime()&&time>yesterday.getTime()){
				timeformat="今天 HH:mm";
			}
			//小于等于1分钟前且大于10分钟前
			if(time<=lastminute.getTime()&&time>tenminute.getTime()){
				// The cast applies to the millisecond difference before the integer division
				// truncates: 330000 ms (5.5 minutes) gives 5 followed by the suffix.
				timeformat=(int)(date.getTime()-time)/(60*1000)+"分钟前";
			}
			//大于半分钟小于一分钟
			if(time<=date.getTime()-30*1000&&time>lastminute.getTime()){
				timeformat="1分钟前";
			}
			//半分钟内
			if(time>date.getTime()-30*1000){
				timeformat="刚刚";
			}
			// If no range matched, the empty pattern formats to an empty string.
			str=formatTimeString(time, timeformat);
		}
		return str;
	}
	
	/**
	 * 获得屏幕宽度(像素)
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * 获得屏幕高度(像素)
	 * 
	 * @param context
	 * @return
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static float getScreenDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** 
     * 根据屏幕宽度按比例进行dip到像素的转换，默认采用宽度640作为基础进行转换 
     * @param dip 
     * @return 
     */  
    public static int dipToPx(Context mContext,int dip){
    	// Same result as widthDipToPx.
    	return widthDipToPx(mContext, dip);
    }
    
    /** 
     * 根据屏幕高度按比例进行dip到像素的转换，默认采用高度960作为基础进行转换 
     * @param dip 
     * @return 
     */
    public static int heightDipToPx(Context mContext,int dip) {  
    	// Scales against a 960-pixel base height.
    	return getRealScalePx(960, getScreenHeight(mContext), dip);
    } 
    
    /** 
     * 根据屏幕宽度按比例进行dip到像素的转换，默认采用宽度640作为基础进行转换 
     * @param dip 
     * @return 
     */  
    public static int widthDipToPx(Context mContext,int dip) {  
    	return getRealScalePx(640, getScreenWidth(mContext), dip);  
    }
    
    /** 
     * 根据屏幕宽度按比例进行基础宽度像素到当前屏幕像素的转换，采用宽度800作为基础进行转换 
     * @param dip 
     * @return 
     */
    public static int baseXhdpiPx(Context mContext,int dip) {
    	return getRealScalePx(800, getScreenWidth(mContext), dip);
    }
    
    /** 
     * 根据屏幕高度按比例进行基础高度像素到当前屏幕像素的转换，采用高度1280作为基础进行转换 
     * @param dip 
     * @return 
     */
    public static int baseXhdpiHeightPx(Context mContext,int dip) {
    	return getRealScalePx(1280, getScreenHeight(mContext), dip);
    }
    
    private final static int getRealScalePx(int baseOn, int full, int dip) {
    	// The scale is full / baseOn as a float; e.g. width 1080, base 640 and dip 100 give 1.6875
    	// * 100 = 168.75, truncated to 168.
    	float scale = (float)full / baseOn;  
    	int result = (int) (dip * scale);
    	return result;
    }
    
    /**
	 * 验证是否是有效的WEB访问地址
	 * 
	 * @param url
	 * @return true if url is a valid HTTP URL, false otherwise.
	 */
	public static boolean isHttpLink(String url) {
		if (url != null && url.length() > 0) {
			String regex = "http(s)?://([\\w-]+\\.)+[\\w-]+(:[0-9]+)?(/[\\w- ./?%@&=]*)?";
			// The pattern is compiled again on every call.
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(url);
			return m.matches();
		}
		return false;
	}

	/**
	 * 验证是否是邮箱地址
	 * 
	 * @param email
	 * @return true if email is a valid E-Mail, false otherwise.
	 */
	public static boolean isEmail(String email) {
		// Strings of five characters or fewer are rejected outright.
		if (email != null && email.length() > 5) {
			int aidx = email.indexOf("@");
			int didx = email.indexOf(".");
			// Only positions are checked: '@' not first, and the first '.' neither first nor
			// within the last two characters; the dot need not follow '@', so "a.b@cd" passes
			// while "ab@cdef" fails for lack of a dot.
			return aidx > 0 && didx < email.length() - 2 && didx > 0;
		}
		return false;
	}
}
