/*
 * Joins the IMEI of every phone slot, each followed by an underscore, and returns the list that
 * PreferencesHelper.saveIMEI builds from that string.
 */
package com.tormevex.video;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.tormevex.video.utils.PreferencesHelper;

import java.util.ArrayList;

class Imei {
	/**
	 * 读取设备的IMEI，与已保存的合并后返回；没有权限或没有电话功能时为空
	 */
	ArrayList<String> getImei(Context context) {
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// For example, two slots give "A_B_"; a failure keeps whatever slots were read before
			// it.
			for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
				imei = imei + tm.getImei(slot) + "_";
			}
		} catch (Throwable e) {
		}
		return PreferencesHelper.getInstance(context).saveIMEI(imei);
	}
}
