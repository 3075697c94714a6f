/*
 * Callbacks a player fires on click, completion, error, pause, play, resume, progress and volume
 * change; each passes the player that raised it, and progress comes in whole seconds.
 */
package com.tormevex.video.widget;

public interface VideoPlayerListener {
	void onVideoClick(Player player);

	void onVideoComplete(Player player);

	void onVideoError(Player player);

	void onVideoPause(Player player);

	void onVideoPlay(Player player);

	/**
	 * @param sec 已播放秒数
	 * @param total 总秒数
	 */
	void onVideoProgress(Player player, int sec, int total);

	void onVideoResume(Player player);

	void onVideoVolumeChanged(Player player, int volume);
}
