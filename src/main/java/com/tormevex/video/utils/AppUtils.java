/*
 * Package manager queries: whether a package is installed, and whether any activity resolves an
 * intent.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class AppUtils {
	public static boolean isPackageInstalled(Context context, String pkg) {
		// A null or empty name counts as not installed, and the package manager is not asked.
		if (TextUtils.isEmpty(pkg)) {
			return false;
		}
		try {
			// Flags 0 fetch only basic info; not finding the package is the only exception that
			// maps to false.
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 是否有Activity能处理这个Intent
	 */
	public static boolean deviceCanHandleIntent(Context context, Intent intent) {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}
}
