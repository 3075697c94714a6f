/*
 * Shows the SDK in one activity that acts as the listener for four ad kinds. onCreate sets up
 * AdManager with the key and lays out an AdSize.Size_320X50 banner above a container that takes
 * the rest of the screen. It then gives that container to a full-screen ad, starts loading an
 * interstitial and starts fetching a rewarded video. The ready callbacks complete the flow:
 * onInterstitialAdReady shows the interstitial and onVideoAdReady plays the video, so each appears
 * as soon as it loads. Every callback writes one line under TAG.
 */
package com.tormevex.video.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tormevex.video.AdBanner;
import com.tormevex.video.AdBannerListener;
import com.tormevex.video.AdManager;
import com.tormevex.video.AdSize;
import com.tormevex.video.FullScreenAd;
import com.tormevex.video.FullScreenAdListener;
import com.tormevex.video.InterstitialAd;
import com.tormevex.video.InterstitialAdListener;
import com.tormevex.video.TormeVexVideo;
import com.tormevex.video.VideoAdListener;

/**
 * An app's use of the SDK: a banner, a full-screen ad in a container, an interstitial shown when
 * ready and a rewarded video played when ready; every listener call is logged.
 */
public class ExampleActivity extends Activity
		implements AdBannerListener, InterstitialAdListener, FullScreenAdListener, VideoAdListener {
	/**
	 * ExampleHost prints only the captured log lines that contain this tag, so it must stay the
	 * tag passed to Log.i.
	 */
	public static final String TAG = "TormeVexExample";
	/**
	 * The same key goes to AdManager, the banner, the full-screen ad, the interstitial and the
	 * video init.
	 */
	static final String KEY = "example-key";
	/**
	 * These fields are public so that ExampleHost can reach each ad's frontWebView while it drives
	 * the activity.
	 */
	public AdBanner banner;
	public InterstitialAd interstitialAd;
	public FullScreenAd fullScreenAd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first, before any of the ad objects below that use the same KEY are built.
		AdManager.getInstance().initAdManager(this, KEY);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		banner = new AdBanner(this, AdSize.Size_320X50, KEY);
		banner.setAdBannerListener(this);
		root.addView(banner);
		FrameLayout splash = new FrameLayout(this);
		// Height 0 with weight 1 makes this container fill whatever height the banner leaves in
		// the vertical layout.
		root.addView(splash, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// Both children are added before the layout becomes the content view.
		setContentView(root);

		// The full-screen ad is given the container that is already part of the content view, with
		// this activity as its listener.
		fullScreenAd = new FullScreenAd(this, splash, KEY, this, 3000);
		interstitialAd = new InterstitialAd(this, KEY);
		// The listener is set before loading, so onInterstitialAdReady, which shows the ad, is
		// delivered here.
		interstitialAd.setInterstitialAdListener(this);
		interstitialAd.loadInterstitialAd();
		// fetchedVideoAd is called on the value that init returns; onVideoAdReady below then plays
		// the video.
		TormeVexVideo.getInstance().init(this, KEY, this).fetchedVideoAd();
	}

	private void log(String call) {
		Log.i(TAG, call);
	}

	public void onAdShow(Object adBanner) { log("banner onAdShow"); }
	public void onAdClick() { log("banner onAdClick"); }
	public void onAdError(String message) { log("banner onAdError " + message); }
	public void onAdClose() { log("banner onAdClose"); }

	public void onInterstitialAdReady() {
		log("interstitial onInterstitialAdReady");
		// Shows the interstitial over this activity as soon as it has loaded.
		interstitialAd.showInterstitialAd(this);
	}
	public void onInterstitialAdFailed(String message) { log("interstitial onInterstitialAdFailed " + message); }
	public void onInterstitialAdShow() { log("interstitial onInterstitialAdShow"); }
	public void onInterstitialAdClick() { log("interstitial onInterstitialAdClick"); }
	public void onInterstitialAdClose() { log("interstitial onInterstitialAdClose"); }

	public void onFullScreenAdShow() { log("full screen onFullScreenAdShow"); }
	public void onFullScreenAdFailed(String message) { log("full screen onFullScreenAdFailed " + message); }
	public void onFullScreenAdDismiss() { log("full screen onFullScreenAdDismiss"); }

	public void onVideoAdReady() {
		log("video onVideoAdReady");
		// Plays the video the moment it is ready; progress, completion and close then arrive
		// through the onVideoAd callbacks below.
		TormeVexVideo.getInstance().playVideoAd();
	}
	public void onVideoAdFailed(String message) { log("video onVideoAdFailed " + message); }
	public void onVideoAdPlayFailed(String message) { log("video onVideoAdPlayFailed " + message); }
	public void onVideoAdPlayComplete() { log("video onVideoAdPlayComplete"); }
	public void onVideoAdClose() { log("video onVideoAdClose"); }
	public void onVideoAdPlayProgress(int sec, int total) { log("video onVideoAdPlayProgress " + sec + "/" + total); }
}
