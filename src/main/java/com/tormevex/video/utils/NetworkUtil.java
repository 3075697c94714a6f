/*
 * Lazily created singleton that reports whether the active network is connected.
 */
package com.tormevex.video.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
	private static NetworkUtil instance;
	private Context context;

	private NetworkUtil(Context context) {
		// Keeps the application context, so holding the singleton does not keep an activity alive.
		this.context = context.getApplicationContext();
	}

	public synchronized static NetworkUtil getInstance(Context context) {
		if (instance == null) {
			instance = new NetworkUtil(context);
		}
		return instance;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// No active network gives false.
		return networkInfo != null && networkInfo.isConnected();
	}
}
