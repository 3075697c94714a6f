/*
 * Keeps small ad-related settings in one private SharedPreferences file named by NAME. These are
 * per-format remaining counts, day-of-year stamps of the last creation or config fetch, location,
 * a device serial and a merged list of IMEI-like identifiers. A single lazily created instance
 * holds the application context in a static field. Every getter and setter opens the file afresh,
 * and each setter commits synchronously. Day stamps come from Device.getToday(), so a stored stamp
 * can be compared with today's value.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormevex.video.Device;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class PreferencesHelper {

	/**使用私有文件存得用户保存的文件名为:TormeVexAd*/
	private static final String NAME = "TormeVexAd";


	/**SN*/
	public static final String DEVICE_SN = "device_sn";
	
	/**IMEI*/
	public static final String IMEI = "IMEI";

	/**经度*/
	public static final String LON = "lon";

	/**纬度*/
	public static final String LAT = "lat";

	/**Banner 剩余次数*/
	public static final String BANNER_TIMES = "banner_times";

	/**Intesititial 剩余次数*/
	public static final String INTER_TIMES = "inter_times";

	/**Fullscreen  剩余次数*/
	public static final String FULLSCREEN_TIMES = "fullscreen_times";

	/**Video  剩余次数*/
	public static final String VIDEO_TIMES = "video_times";

	/**Banner  最近创建时间*/
	public static final String B_LASTTIME = "b_lasttime";
	
	/**Inter  最近创建时间*/
	public static final String I_LASTTIME="i_lasttime";

	
	/**
	 * Returns 0 when no stamp has been saved yet.
	 */
	public int getILastTime() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int day = localSharedPreferences.getInt(I_LASTTIME, 0);
		return day;
	}

	/**
	 * Stores today's day-of-year value, not a clock time; commit() writes it before returning.
	 */
	public void saveILastTime() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int dayOfYear  = Device.getToday();

		SharedPreferences.Editor editor = localSharedPreferences.edit();
		editor.putInt(I_LASTTIME, dayOfYear );
	    editor.commit();
		
	}
	/**
	 * Overwrites the remaining interstitial count; nothing in this class decrements it.
	 */
	public void saveInterTimes(int times){
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = localSharedPreferences.edit();
		editor.putInt(INTER_TIMES, times);
		editor.commit();
	}

	public int getInterTimes() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int times = localSharedPreferences.getInt(INTER_TIMES, 0);
		return times;
	}

	
	public int getBLastTime() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int day = localSharedPreferences.getInt(B_LASTTIME, 0);
		return day;
	}

	public void saveBLastTime() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int dayOfYear = Device.getToday();

		SharedPreferences.Editor editor = localSharedPreferences.edit();
		editor.putInt(B_LASTTIME, dayOfYear);
		editor.commit();
	}
	
	
	public void saveBannerTimes(int times){
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = localSharedPreferences.edit();
		editor.putInt(BANNER_TIMES, times);
		editor.commit();
	}

	public int getBannerTimes() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int times = localSharedPreferences.getInt(BANNER_TIMES, 0);
		return times;
	}

	/**获取config时间*/
	public int getConfigTime(String key) {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int day = localSharedPreferences.getInt(key, 0);
		return day;
	}

	public void saveConfigTime(String key) {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		int dayOfYear = Device.getToday();
		SharedPreferences.Editor editor = localSharedPreferences.edit();
		editor.putInt(key, dayOfYear);	    
		editor.commit();
	} 

	
	/**
	 * Holds the one instance, created on the first getInstance call that passes a non-null
	 * context.
	 */
	private static PreferencesHelper dbHelper;

	/**
	 * Static because the instance methods read it. It is set only to the application context, so
	 * no activity is held.
	 */
	private static Context context;

	private PreferencesHelper(Context mContext) {
		context = mContext.getApplicationContext();
	}

	/**
	 * A first call with a null context returns null. Later calls ignore their argument and return
	 * the existing instance.
	 */
	public synchronized static PreferencesHelper getInstance(Context mContext) {
		if (dbHelper == null && mContext != null) {
			dbHelper = new PreferencesHelper(mContext);
		}
		return dbHelper;
	}

	/**
	 * Coordinates default to 0 when they were never saved.
	 */
	public float getLon() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		float lon = localSharedPreferences.getFloat(LON, 0);
		return lon;
	}

	public void saveLon(float lon) {
		SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(LON,lon);
		editor.commit();
	}

	public float getLat() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		float lat = localSharedPreferences.getFloat(LAT, 0);
		return lat;
	}

	public void saveLat(float ltd){
		SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(LAT,ltd);
		editor.commit();
	}
	
	
	/**
	 * Null until saveDevice_SN has stored a value.
	 */
	public String getDevice_SN() {
		SharedPreferences localSharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		String deviceSn = localSharedPreferences.getString(DEVICE_SN, null);
		return deviceSn;
	}

	public void saveDevice_SN(String device_sn){
		SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(DEVICE_SN,device_sn);			 
		editor.commit();
	}
	
	/**
	 * Merges the stored identifier list with the new input and saves the result; imei must not be
	 * null because it is uppercased before any check. Both strings are split on underscores, only
	 * tokens that isIMEI accepts are kept, and the HashSet drops duplicates. Uppercasing makes hex
	 * letters match earlier saves. Example: with nothing stored, the input "35824005123456_x"
	 * keeps only the 14-digit token and stores "35824005123456_". The returned list and the stored
	 * order follow HashSet iteration, which is unspecified.
	 */
	public ArrayList<String> saveIMEI(String imei){
		String upperImei=imei.toUpperCase();
		SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		Set<String> set=new HashSet<String>();
		String storeIMEI=preferences.getString(IMEI, "");
		StringTokenizer st = new StringTokenizer(storeIMEI, "_");
		while (st.hasMoreTokens()) {
			String temp=st.nextToken();
			if(isIMEI(temp)){
				set.add(temp);
			}
		}
		
		StringTokenizer st1 = new StringTokenizer(upperImei, "_");
		while (st1.hasMoreTokens()) {
			String temp=st1.nextToken();
			if(isIMEI(temp)){
				set.add(temp);
			}
		}
		
		ArrayList<String> stringList=new ArrayList<String>();
		// Each kept token is followed by an underscore, so the stored string ends with one;
		// StringTokenizer skips the empty trailing piece when it is read back.
		String newImei="";
		for(String temp:set){
			stringList.add(temp);
			newImei=newImei+temp+"_";
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(IMEI,newImei);			 
		editor.commit();
		
		return stringList;		
	}
	
	/**
	 * Accepts 13 to 18 hex characters, because the pattern needs at least 13 and the length check
	 * caps it at 18. Any run of nine equal decimal digits rejects the value, so "123456789012345"
	 * passes while "4111111111112" fails. Runs of a repeated letter are not checked, and null
	 * returns false.
	 */
	public static boolean isIMEI(String imei){
		Pattern pattern_imei = Pattern.compile("^[0-9A-Fa-f]{13,18}+$");
		if(imei !=null && imei.length()>=12 && imei.length()<=18 ){
			if(pattern_imei.matcher(imei).matches() &&
			(imei.indexOf("000000000")==-1) &&
			(imei.indexOf("111111111")==-1) &&
			(imei.indexOf("222222222")==-1) &&
			(imei.indexOf("333333333")==-1) &&
			(imei.indexOf("444444444")==-1) &&
			(imei.indexOf("555555555")==-1) &&
			(imei.indexOf("666666666")==-1) &&
			(imei.indexOf("777777777")==-1) &&
			(imei.indexOf("888888888")==-1) &&
			(imei.indexOf("999999999")==-1)
			){
				return true;
			}else {
				return false;
			}
		}else{
			return false;
		}
				
	}
	
}
