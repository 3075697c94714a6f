/*
 * Mutable settings for one download, filled through the Builder and read directly by
 * DownloadManager in the same package. build returns the same instance that the Builder keeps
 * changing, so setters called after build still change it.
 */
package com.tormevex.video.downloader;

import java.util.concurrent.TimeUnit;

public class DownloadRequest {
	String url;
	DownloadCallback downloadCallback;
	/**
	 * retryTime, retryIntervalMillis and progressIntervalMillis default to 0: one try, no wait
	 * between tries, and every chunk reports progress.
	 */
	int retryTime;
	long retryIntervalMillis;
	long progressIntervalMillis;
	Priority priority = Priority.NORMAL;

	public static class Builder {
		private DownloadRequest request = new DownloadRequest();

		public Builder url(String url) {
			request.url = url;
			return this;
		}

		public Builder downloadCallback(DownloadCallback downloadCallback) {
			request.downloadCallback = downloadCallback;
			return this;
		}

		/**
		 * 失败后再试的次数
		 */
		public Builder retryTime(int retryTime) {
			request.retryTime = retryTime;
			return this;
		}

		public Builder retryInterval(long interval, TimeUnit unit) {
			// Stored as milliseconds; for example, 2 SECONDS gives 2000.
			request.retryIntervalMillis = unit.toMillis(interval);
			return this;
		}

		/**
		 * 两次onProgress之间至少间隔
		 */
		public Builder progressInterval(long interval, TimeUnit unit) {
			request.progressIntervalMillis = unit.toMillis(interval);
			return this;
		}

		public Builder priority(Priority priority) {
			request.priority = priority;
			return this;
		}

		public DownloadRequest build() {
			return request;
		}
	}
}
