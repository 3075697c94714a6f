/*
 * Keeps per-key remote configuration as JSON files under the app's files directory.
 * initConfigModule fetches a key's config at most once per Device.getToday value, storing it only
 * when it parses as JSON, and getConfigureData reads one of four known fields back.
 * App.initAppInfo must run first, since both build paths from App.packageDataDir.
 */
package com.tormevex.video;

import android.content.Context;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.PreferencesHelper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigureModule {
	public static void initConfigModule(final Context context,final String key){
		final int day=PreferencesHelper.getInstance(context).getConfigTime(key);
		if(day!=Device.getToday()){
			String url=Constants.CONFIG_URL+key;
			HttpUtil.AddTaskToQueueTail(url, 0,null, new TrackParser(), new TaskEntity.OnResultListener() {
				
				@Override
				public void onResult(Object result) {
					 TaskEntity taskEntity = (TaskEntity) result;
			            try {
							String jsonStr=(String) taskEntity.outObject;
							// only store the response if it is valid JSON
							new JSONObject(jsonStr);
							String dataPath = App.packageDataDir + "/" + Constants.TormeVex_Dir + "/" + key;
							File path = new File(dataPath);
					        path.mkdirs();
					        Device.writeStringToFile(path, jsonStr);
					        // The fetch day is saved only after the body parses, so a non-JSON
					        // response is fetched again on the next call that day.
					        PreferencesHelper.getInstance(context).saveConfigTime(key);
						} catch (JSONException e) {
						}
				}		
				@Override
				public void onError(Object result) {
				}
			});
		}
	}
	
	/**
	 * Returns a Boolean for status and video_skip, an Integer for frequency and interval, and null
	 * for other names. With no stored file the object is empty, so even a known field like
	 * "status" makes the getter throw and null is returned.
	 */
	public static Object getConfigureData(String key,String what){
		JSONObject json=null;
		try {
			String dataPath = App.packageDataDir + "/" + Constants.TormeVex_Dir + "/" + key;
			File path = new File(dataPath);
			if(path.exists()){
				json=new JSONObject(Device.readStringFromFile(path));
			}else{
				json=new JSONObject();
			}
		} catch (Exception e) {
			return null;
		}
		
		try {
			if(null==json){
				return null;
			}
			if(what.equals("status")){
				return json.getBoolean("status");
			}else if(what.equals("frequency")){
				return json.getInt("frequency");
			}else if(what.equals("interval")){
				return json.getInt("interval");
			}else if(what.equals("video_skip")){
				return json.getBoolean("video_skip");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
