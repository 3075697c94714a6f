/*
 * Callbacks over an interstitial's life: loaded and ready, load failure with a message, shown,
 * clicked and closed.
 */
package com.tormevex.video;

/**
 * 插屏广告监听器
 */
public interface InterstitialAdListener {
	public void onInterstitialAdReady();

	public void onInterstitialAdFailed(String message);

	public void onInterstitialAdShow();

	public void onInterstitialAdClick();

	public void onInterstitialAdClose();
}
