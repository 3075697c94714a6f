/*
 * Callbacks of a full-screen ad: shown, failed with a message, dismissed.
 */
package com.tormevex.video;

/**
 * 开屏广告监听器
 */
public interface FullScreenAdListener {
	public void onFullScreenAdShow();

	public void onFullScreenAdFailed(String message);

	public void onFullScreenAdDismiss();
}
