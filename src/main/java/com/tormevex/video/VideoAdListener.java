/*
 * Callbacks of a rewarded video: fetch ready or failed, playback failed, progress as seconds of a
 * total, playback complete and closed.
 */
package com.tormevex.video;

/**
 * 激励视频监听器
 */
public interface VideoAdListener {
	public void onVideoAdReady();

	public void onVideoAdFailed(String message);

	public void onVideoAdPlayFailed(String message);

	public void onVideoAdPlayComplete();

	public void onVideoAdClose();

	public void onVideoAdPlayProgress(int sec, int total);
}
