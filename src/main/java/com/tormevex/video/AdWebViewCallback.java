/*
 * Callbacks an ad WebView reports: load finished, click and page started.
 */
package com.tormevex.video;

import android.webkit.WebView;

interface AdWebViewCallback {
	void onWebViewLoadFinish(WebView view);
	void onWebViewClick(WebView view);
	void onPageStarted();
}
