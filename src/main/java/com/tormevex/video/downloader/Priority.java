/*
 * Ranked by declaration order: DownloadTask.compareTo places HIGH before NORMAL before LOW.
 */
package com.tormevex.video.downloader;

/**
 * 下载优先级，越靠后越先下载
 */
public enum Priority {
	LOW, NORMAL, HIGH
}
