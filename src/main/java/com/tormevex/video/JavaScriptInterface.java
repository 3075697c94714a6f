/*
 * Bridges JavaScript calls from an ad page in a WebView to native ad handling. The page calls
 * adShow with a "@@"-separated list of tracking URLs, and each one is queued as a track request.
 * The page calls adClick to notify whichever banner or interstitial listeners are set. adClick
 * then opens the ad's deep link when some app can handle it; otherwise it routes by ad type to
 * AdActivity, the download service or a plain VIEW intent, and sends the ad's click trackers.
 * adClick reads the Ad given to setAd, so setAd has to run first; dismiss and finish both forward
 * to the full-screen listener.
 */
package com.tormevex.video;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.utils.AppUtils;
import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;
import com.tormevex.video.utils.SDKLog;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class JavaScriptInterface {
    private AdBannerListener adBannerListener;
    private InterstitialAdListener interstitialAdListener;
    private FullScreenAdListener fullscreenAdListener;
    /**
     * Used both to start activities and to look up the host package name for download records.
     */
    private Context mContext;
    private Ad ad;
    private WebViewOnClickCallBack webViewOnClickCallBack;
    public void setWebViewOnClickCallBack(WebViewOnClickCallBack webViewOnClickCallBack) {
        this.webViewOnClickCallBack = webViewOnClickCallBack;
    }

    public JavaScriptInterface(Context context) {
        mContext = context;
    }


    public void setBannerListener(AdBannerListener adBannerListener) {
        this.adBannerListener = adBannerListener;
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        this.interstitialAdListener = interstitialAdListener;
    }

    public void setFullScreenAdListener(FullScreenAdListener fullscreenAdListener) {
        this.fullscreenAdListener = fullscreenAdListener;
    }

    public void setAd(Ad ad) {
        SDKLog.e("setAd ",ad.toString());
        this.ad = ad;
    }
    @JavascriptInterface
    public void dismiss() {
        if (fullscreenAdListener != null) {
            fullscreenAdListener.onFullScreenAdDismiss();
        }
    }
    @JavascriptInterface
    public void finish() {
        if (fullscreenAdListener != null) {
            fullscreenAdListener.onFullScreenAdDismiss();
        }
    }

    @JavascriptInterface
    public void adShow(String url) {
        try {
            ArrayList<String> urls = new ArrayList<String>();
            // StringTokenizer treats each character of "@@" as a delimiter and skips empty tokens,
            // so "u1@@u2" and "u1@u2" both yield [u1, u2], and an input with no '@' yields a
            // single URL.
            StringTokenizer t = new StringTokenizer(url, "@@");
            while (t.hasMoreTokens()) {
                urls.add(t.nextToken());
            }
            sendTrack(urls);
        } catch (Exception ex) {
        }
    }

    /**
     * Any exception, including a missing Ad, is caught and printed, so a failure in one step stops
     * the remaining steps of this click.
     */
    @JavascriptInterface
    public void adClick(String url) {
        try {
            if (adBannerListener != null) {
                adBannerListener.onAdClick();
            }
            if (interstitialAdListener != null) {
                interstitialAdListener.onInterstitialAdClick();
                // Closes the interstitial window only when an interstitial listener is set; the
                // page itself is not told.
                ShowWindowAdvertUtils.remove(false);
            }
            // The deep link is tried first; the early return inside keeps the landing-page routing
            // and the second sendTrack from also running, so click trackers are sent once on
            // either path.
            if (!TextUtils.isEmpty(ad.deep_link)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.deep_link));
                if (AppUtils.deviceCanHandleIntent(mContext, intent)) {
                    // CLEAR_TASK only takes effect together with NEW_TASK, which is also what lets
                    // a non-Activity context start the target.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                    sendTrack(ad.click);
                    if (webViewOnClickCallBack != null) {
                        ArrayList<String> list = new ArrayList<String>();
                        StringTokenizer t = new StringTokenizer(url, "@@");
                        while (t.hasMoreTokens()) {
                            list.add(t.nextToken());
                        }
                        webViewOnClickCallBack.onWebViewClick(list);
                    }
                    return;
                }
            }
            String lpg = ad.lpg;
            if (ad.adtype == 2) {
                // A record is stored before the page opens so that later download or install
                // events can be matched to this ad's trackers.
                insertDownloadRecord(mContext, ad);
                Intent intent = new Intent(mContext, AdActivity.class);
                intent.putExtra("url", lpg);
                if (!TextUtils.isEmpty(ad.pkg)) {
                    intent.putExtra(ParserTags.pkg, ad.pkg);
                }
                mContext.startActivity(intent);
            } else if (ad.adtype == Constants.ADTYPE_DOWNLOAD) {
                insertDownloadRecord(mContext, ad);
                Utils.showToast(mContext, Constants.MSG_DOWNLOADING);
                Bundle data_b = new Bundle();
                data_b.putString(ParserTags.lpg, lpg);
                data_b.putString(ParserTags.pkg, ad.pkg);
                DownloadService.actionDownloadService(mContext, DownloadService.ACTION_DOWNLOAD_START, data_b);
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(ad.lpg));
                mContext.startActivity(intent);
            }
            sendTrack(ad.click);
            if (webViewOnClickCallBack != null) {
                ArrayList<String> list = new ArrayList<String>();
                StringTokenizer t = new StringTokenizer(url, "@@");
                while (t.hasMoreTokens()) {
                    list.add(t.nextToken());
                }
                webViewOnClickCallBack.onWebViewClick(list);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the ad's landing URL, package, app name and tracking lists into a Record stamped with
     * the host package and today's value from Device, and inserts it. Failures are swallowed, so a
     * failed insert never stops the click from opening.
     */
    public void insertDownloadRecord(final Context context, final Ad ad) {
        try {
            Record record = new Record();
            record.setUrl(ad.lpg);
            if (!TextUtils.isEmpty(ad.pkg)) {
                record.setPkgName(ad.pkg);
            }
            record.setDownsucc(Utils.list2String(ad.down_succ));
            record.setInstallsucc(Utils.list2String(ad.install_succ));
            record.setAppactive(Utils.list2String(ad.active));
            record.setNotify(ad.notify);
            record.setAppname(ad.app_name);
            record.setOwner(context.getPackageName());
            record.setDayofyear(Device.getToday());
            record.setInstallstart(Utils.list2String(ad.install_start));
            record.setDownstart(Utils.list2String(ad.down_start));
            DatabaseUtils.insertRecord(context, record);
        } catch (Exception e) {

        }
    }

    /**
     * Each URL is queued at the head of the HttpUtil queue with no body and no result listener, so
     * nothing is reported back. An exception on one URL skips the rest of the list.
     */
    public void sendTrack(ArrayList<String> urls) {
        try {
            for (String url : urls) {
                HttpUtil.AddTaskToQueueHead(url, null, Constants.MSG_TRACK_AD, new TrackParser(), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
