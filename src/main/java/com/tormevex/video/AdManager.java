/*
 * Process-wide singleton that sets up shared state for ad views. initAdManager passes the key to
 * ConfigureModule on every call. On the first call only, it also creates the download directory,
 * loads app and device info, and on Wi-Fi asks DownloadService to check for unfinished downloads.
 */
package com.tormevex.video;

import android.content.Context;

import java.io.File;

public final class AdManager {
	/**
	 * AdManager实例
	 */
	private static AdManager instance = new AdManager();

	/**
	 * 获取AdManager单例
	 * @return AdManager实例
	 */
	public static AdManager getInstance() {
		if (instance == null) {
			synchronized (AdManager.class) {
				if (instance == null) {
					instance = new AdManager();
				}
			}
		}

		return instance;
	}

	public static long splashLastUpdate;
	public static long interstLastUpdate;

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * AdManager是否已初始化flag
	 */
	private boolean isInited = false;
	
	/**
	 * 初始化AdManager
	 * @param context 上下文
	 * @param magic_key Magic Key
	 */
	public void initAdManager(Context context, String magic_key) {
		ConfigureModule.initConfigModule(context, magic_key);

		// isInited makes the setup below run once per process, while configuration is refreshed
		// for every key.
		if (isInited) {
			return;
		} else {
			try {
				File file = new File(DownloadService.DL_PATH);
				if (!file.exists()) {
					file.mkdirs();
				}
				App.initAppInfo(context);
				Device.initDeviceInfo(context);
				if (Device.getNetWorkState(context) == Device.NetworkState.NS_WIFI) {
					DownloadService.actionDownloadService(context,
							DownloadService.ACTION_CHECK_UNFINISH, null);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			// The flag is set after the try, so a setup that threw is not attempted again on later
			// calls.
			isInited = true;
		}
		
	}
}
