/*
 * Caches the host app's label, package name and version name and code, plus a JSON summary of
 * these four, in static fields on the first initAppInfo call. The same call also stores the cache
 * and files directory paths; later calls return at once.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONObject;

public class App {
	static String app_name = "";
	static int app_vc = 0;
	static String packageName = "";
	static String app_vn = "";
	static String packageCacheDir = null;
	static String packageDataDir = null;
	static boolean isInited = false;
	static JSONObject app;

	static final boolean initAppInfo(Context context) {
		if (isInited) {
			return isInited;
		}
		PackageManager pm = context.getPackageManager();
		try {
			app_name = context.getApplicationInfo().loadLabel(pm).toString();
			packageName = context.getPackageName();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			app_vn = pi.versionName;
			app_vc = pi.versionCode;
			app = new JSONObject();
			app.put(ParserTags.app_name, app_name);
			app.put(ParserTags.pkg, packageName);
			app.put(ParserTags.app_vc, app_vc);
			app.put(ParserTags.app_vn, app_vn);
		} catch (Exception e) {

		}
		packageCacheDir = context.getCacheDir().getAbsolutePath();
		packageDataDir = context.getFilesDir().getAbsolutePath();
		isInited = true;
		return isInited;
	}
}
