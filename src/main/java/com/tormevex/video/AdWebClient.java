/*
 * Drives an ad WebView: it reports page-finish to the callback and intercepts link navigations to
 * fire the ad's click trackers and route the user. Routing tries the deep link first, if some app
 * can handle it. Then, for http or https URLs, it starts a download for .apk paths or
 * download-type ads, opens the landing page in AdActivity, or opens an external viewer with
 * AdActivity as fallback. setAd must be called before any navigation, since the handler reads ad
 * fields.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import java.util.ArrayList;

class AdWebClient extends WebViewClient {
	private Context context;// 当前环境的上下文
	/**
	 * Public and possibly unset; every use is null-checked.
	 */
	public AdWebViewCallback callback;
	private Ad ad;

	public void setContext(Context context) {
		this.context = context;
	}

	public void setAd(Ad ad) {
		this.ad = ad;
	}

	public AdWebClient(Context mContext) {
		super();
		this.context = mContext;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if(null!=callback){
			callback.onWebViewLoadFinish(view);
		}
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (url.equals(Constants.URL_ABOUT_BLANK)) {
			return;
		}
	}

	/**
	 * Copies the ad's package, name, notify flag and tracker lists (flattened by
	 * Utils.list2String), plus the target url, host package and today's value, into a Record and
	 * inserts it. Any exception is swallowed so routing continues.
	 */
	public void insertDownloadRecord(Context mContext, Ad ad, String url) {
		try {
			Record record = new Record();
			record.setUrl(url);
			if (!TextUtils.isEmpty(ad.pkg)) {
				record.setPkgName(ad.pkg);
			}
			record.setDownsucc(Utils.list2String(ad.down_succ));
			record.setInstallsucc(Utils.list2String(ad.install_succ));
			record.setAppactive(Utils.list2String(ad.active));
			record.setNotify(ad.notify);
			record.setAppname(ad.app_name);
			record.setOwner(mContext.getPackageName());
			record.setDayofyear(Device.getToday());
			record.setInstallstart(Utils.list2String(ad.install_start));
			record.setDownstart(Utils.list2String(ad.down_start));
			DatabaseUtils.insertRecord(mContext, record);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if(null!=callback){
			callback.onPageStarted();
			ShowWindowAdvertUtils.remove(false);
		}
		try {
			// Click trackers are queued before routing, so they fire even when the navigation ends
			// in default handling; a null ad throws here and falls through to that default.
			sendTrack(ad.click);
			Uri destinationURI = Uri.parse(url);
			// A URL without a scheme gives null here; the exception is caught below and the
			// WebView handles the load itself.
			String scheme = destinationURI.getScheme().toLowerCase();
			// The deep link ignores the clicked url; if no activity can handle it, routing
			// continues with the url.
			if (!TextUtils.isEmpty(ad.deep_link)) {
				 Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(ad.deep_link));
				 if (AppUtils.deviceCanHandleIntent(context, i)) {
					 i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					 i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					 context.startActivity(i);
					 return true;
				 }
			}

			if (scheme.equals("http") || scheme.equals("https")) {
				String path = destinationURI.getPath().toLowerCase();
				// The path is lowercased, so a path ending in "/file.APK" matches; any url matches
				// when adtype equals ADTYPE_DOWNLOAD.
				if (path.endsWith(".apk")|| ad.adtype==Constants.ADTYPE_DOWNLOAD) {// 以apk结尾的url或下载类广告
					insertDownloadRecord(context, ad, url);
					Utils.showToast(context, Constants.MSG_DOWNLOADING);
					Bundle bundle = new Bundle();
					bundle.putString(ParserTags.lpg, url);
					bundle.putString(ParserTags.pkg, ad.pkg);
					DownloadService.actionDownloadService(context, DownloadService.ACTION_DOWNLOAD_START, bundle);
					return true;
				}else if (!TextUtils.isEmpty(ad.lpg)){
					Intent intent = new Intent(context,AdActivity.class);
					intent.putExtra("url", ad.lpg);
					if (!TextUtils.isEmpty(ad.pkg)) {
						insertDownloadRecord(context, ad, url);
						intent.putExtra(ParserTags.pkg, ad.pkg);
					}
					context.startActivity(intent);
					return true;
				}else {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (AppUtils.deviceCanHandleIntent(context, intent)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						return true;
					} else {
						Intent i = new Intent(context, AdActivity.class);
						i.putExtra("url", url);
						context.startActivity(i);
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for non-http(s) schemes without a usable deep link, and after any caught
		// exception.
		return super.shouldOverrideUrlLoading(view, url);
	}

	/**
	 * Each URL goes to the head of the HttpUtil queue with a TrackParser and no listener; a null
	 * list throws and is caught here.
	 */
	public void sendTrack(ArrayList<String> clickArrayList) {
		try {
			for (String url : clickArrayList) {
				HttpUtil.AddTaskToQueueHead(url, null,Constants.MSG_SHOW_AD, new TrackParser(), null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view, url);
	}
}
