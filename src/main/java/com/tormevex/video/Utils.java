/*
 * Static helpers: a toast that any thread may request, and a JSON array text form for string
 * lists.
 */
package com.tormevex.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;

public class Utils {
	/**
	 * JavaScriptInterface在桥接线程调用，所以放到主线程显示
	 */
	public static void showToast(final Context context, final String text) {
		// Posting to a main-looper Handler lets callers on any thread ask for the toast; it
		// appears later, not before this method returns.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 把track列表存成数据库的一列，string2List读回
	 */
	public static String list2String(ArrayList<String> list) {
		return new JSONArray(list).toString();
	}

	/**
	 * Inverse of list2String: malformed text yields the elements read before the error, so
	 * unparsable text gives an empty list instead of an exception.
	 */
	public static ArrayList<String> string2List(String text) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				list.add(array.getString(i));
			}
		} catch (Exception e) {
		}
		return list;
	}
}
