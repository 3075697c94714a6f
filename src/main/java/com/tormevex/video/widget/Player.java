package com.tormevex.video.widget;

/**
 * 回调VideoPlayerListener的播放器
 */
public interface Player {
}
