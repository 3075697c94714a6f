/*
 * Events of one download, keyed by the id that add returned: start, retry, progress, success with
 * a file path, and failure with a status.
 */
package com.tormevex.video.downloader;

/**
 * 下载状态回调，都在主线程调用
 */
public interface DownloadCallback {
	void onStart(int downloadId, long totalBytes);

	void onRetry(int downloadId);

	void onProgress(int downloadId, long bytesWritten, long totalBytes);

	void onSuccess(int downloadId, String destinationFilePath);

	void onFailure(int downloadId, int statusCode, String errMsg);
}
