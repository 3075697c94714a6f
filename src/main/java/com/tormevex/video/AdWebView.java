/*
 * Sets up a WebView for an ad page, exposes a JavaScriptInterface to that page and turns the
 * page's click reports into tracking requests. onTouchEvent keeps the latest touch-down and
 * touch-up points. When the interface reports a click with a list of URLs, onWebViewClick fills
 * the coordinate placeholders in each URL with those points and queues it through sendTrack. The
 * listener and ad setters pass through to the same interface object.
 */
package com.tormevex.video;

import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.tormevex.video.net.HttpUtil;

import java.util.ArrayList;

public class AdWebView extends WebView implements WebViewOnClickCallBack, DownloadListener {
    JavaScriptInterface jsAgent;
    public Ad ad;

    AdWebView(Context context) {
        super(context);
        setAnimationCacheEnabled(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        this.setAnimationCacheEnabled(true);
        this.setDrawingCacheEnabled(true);
        this.setOverScrollMode(OVER_SCROLL_NEVER);

        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(true);

        this.setVerticalScrollbarOverlay(true);

        CookieManager.getInstance().setAcceptCookie(true);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSaveFormData(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setLightTouchEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setBlockNetworkImage(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // setDatabasePath only takes effect before KitKat, so it is skipped on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            webSettings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
        webSettings.setAppCacheMaxSize(1024 * 1024 * 80);// 设置缓冲大小，80M
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // setScrollBarSize exists only from Jelly Bean on, so the guard keeps older versions from
        // calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setScrollBarSize(2);
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        getSettings().setRenderPriority(WebSettings.RenderPriority.LOW);
        jsAgent = new JavaScriptInterface(context);
        // The page reaches the interface under the JavaScript name sqad; this view serves as both
        // its click callback and the download listener.
        addJavascriptInterface(jsAgent, "sqad");
        jsAgent.setWebViewOnClickCallBack(this);
        this.setDownloadListener(this);
    }

    /**
     * Last touch-down and touch-up coordinates, 0.0 until the first touch; replace reads them on
     * each click report.
     */
    float dx, dy, ux, uy;
    public static final String IT_CLK_PNT_DOWN_X = "IT_CLK_PNT_DOWN_X";
    public static final String IT_CLK_PNT_DOWN_Y = "IT_CLK_PNT_DOWN_Y";
    public static final String IT_CLK_PNT_UP_X = "IT_CLK_PNT_UP_X";
    public static final String IT_CLK_PNT_UP_Y = "IT_CLK_PNT_UP_Y";

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only records positions; the event always goes on to the WebView's own handling, so
        // scrolling and page clicks still work.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                dx = event.getX();
                dy = event.getY();
            }
            break;

            case MotionEvent.ACTION_UP: {
                ux = event.getX();
                uy = event.getY();
            }
            break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * replaceAll treats each placeholder as a regex, which works because the names hold only
     * letters and underscores. With a touch-down at 12.5, 40.0, IT_CLK_PNT_DOWN_X becomes 12.5 and
     * IT_CLK_PNT_DOWN_Y becomes 40.0.
     */
    String replace(String url) {
        return url
                .replaceAll(IT_CLK_PNT_DOWN_X, dx + "")
                .replaceAll(IT_CLK_PNT_DOWN_Y, dy + "")
                .replaceAll(IT_CLK_PNT_UP_X, ux + "")
                .replaceAll(IT_CLK_PNT_UP_Y, uy + "");
    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype, long contentLength) {

    }

    public void setBannerListener(AdBannerListener listener) {
        // Each setter forwards to jsAgent and does nothing when it is null.
        if (jsAgent != null) {
            jsAgent.setBannerListener(listener);
        }
    }

    public void setFullScreenAdListener(FullScreenAdListener fullScreenAdListener) {
        if (jsAgent != null) {
            jsAgent.setFullScreenAdListener(fullScreenAdListener);
        }
    }

    public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
        if (jsAgent != null) {
            jsAgent.setInterstitialAdListener(interstitialAdListener);
        }
    }

    public void setAd(Ad ad) {
        // The ad is stored only when it is also handed to the interface, so the two stay in step.
        if (jsAgent != null) {
            this.ad = ad;
            jsAgent.setAd(ad);
        }
    }

    @Override
    public void onWebViewClick(ArrayList<String> urlList) {
        // Each URL gets the coordinates current at the time of the report and is tracked
        // separately.
        for (String url : urlList) {
            sendTrack(replace(url));
        }
    }

    /**
     * 点击发送track到服务器
     *
     * @param url
     */
    public void sendTrack(String url) {
        // Queued at the head with the MSG_SHOW_AD code and a TrackParser; any exception is printed
        // and swallowed, so one failing URL does not stop the loop in onWebViewClick.
        try {
            HttpUtil.AddTaskToQueueHead(url, null,
                    Constants.MSG_SHOW_AD, new TrackParser(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
