/*
 * Passes each package-added broadcast that carries a data URI to DownloadService as
 * ACTION_PKG_ADD, with the package name under "pkg".
 */
package com.tormevex.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 应用安装完成后交给DownloadService处理（install_succ、active等track和通知）
 */
public class PackageAddedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && intent.getData() != null) {
			Bundle bundle = new Bundle();
			// getSchemeSpecificPart of "package:com.x" gives "com.x".
			bundle.putString("pkg", intent.getData().getSchemeSpecificPart());
			DownloadService.actionDownloadService(context, DownloadService.ACTION_PKG_ADD, bundle);
		}
	}
}
