/*
 * Called with a list of URL strings when a web view is clicked.
 */
package com.tormevex.video;

import java.util.ArrayList;

interface WebViewOnClickCallBack {
	void onWebViewClick(ArrayList<String> urlList);
}
