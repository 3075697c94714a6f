/*
 * Runs file downloads on a fixed-size pool whose queue orders waiting tasks by request priority,
 * then by the order they were added. add checks the request, takes an id from a counter shared by
 * all instances and queues a DownloadTask. The task tries the URL up to retryTime+1 times, streams
 * a 200 response into a temporary file and renames that file to its final name. Every callback is
 * posted to the main looper through the handler, so listeners never run on a pool thread.
 */
package com.tormevex.video.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.tormevex.video.DownloadService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在线程池中下载到DownloadService.DL_PATH（文件名取URL的最后一段），优先级高的先下载，失败按retryTime重试
 */
public class DownloadManager {
	/**
	 * Ids start at 1 and are shared across instances, so they never equal the -1 that add returns
	 * for a rejected request.
	 */
	private static AtomicInteger nextId = new AtomicInteger(1);
	private ThreadPoolExecutor executor;
	private Handler handler;

	private DownloadManager(Builder builder) {
		handler = new Handler(builder.context.getMainLooper());
		// Core and maximum sizes are equal and the queue is unbounded, so at most threadPoolSize
		// downloads run at once and the rest wait in priority order; PriorityBlockingQueue needs
		// its elements to be Comparable, and DownloadTask is.
		executor = new ThreadPoolExecutor(builder.threadPoolSize, builder.threadPoolSize, 0, TimeUnit.MILLISECONDS,
				new PriorityBlockingQueue<Runnable>());
	}

	/**
	 * @return 下载id，请求无效时返回-1
	 */
	public int add(DownloadRequest request) {
		// A request without a URL or a callback is rejected and nothing is queued.
		if (request == null || TextUtils.isEmpty(request.url) || request.downloadCallback == null) {
			return -1;
		}
		int id = nextId.getAndIncrement();
		// The id is returned before any callback, because all callbacks arrive later on the main
		// thread.
		executor.execute(new DownloadTask(id, request));
		return id;
	}

	private class DownloadTask implements Runnable, Comparable<DownloadTask> {
		private int id;
		private DownloadRequest request;
		/**
		 * The time of the last posted progress; it is 0 before the first post, so the first chunk
		 * always reports.
		 */
		private long lastProgress;

		DownloadTask(int id, DownloadRequest request) {
			this.id = id;
			this.request = request;
		}

		@Override
		public int compareTo(DownloadTask other) {
			// The arguments are reversed so that the higher Priority sorts first; equal priorities
			// fall back to the smaller id. For example, HIGH id 7 runs before NORMAL id 3, and
			// NORMAL id 3 runs before NORMAL id 7.
			int byPriority = other.request.priority.compareTo(request.priority);
			return byPriority != 0 ? byPriority : id - other.id;
		}

		@Override
		public void run() {
			int statusCode = 0;
			String errMsg = null;
			// Attempt 0 is the first try, so retryTime 2 allows up to 3 requests; a success
			// returns from inside the loop.
			for (int attempt = 0; attempt <= request.retryTime; attempt++) {
				if (attempt > 0) {
					// onRetry is posted before the wait, once for each repeated attempt.
					post(new Runnable() {
						public void run() {
							request.downloadCallback.onRetry(id);
						}
					});
					try {
						Thread.sleep(request.retryIntervalMillis);
					} catch (InterruptedException e) {
						// An interrupt ends the retries early and falls through to onFailure with
						// the previous error.
						break;
					}
				}
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(request.url).openConnection();
					conn.setConnectTimeout(15000);
					conn.setReadTimeout(30000);
					statusCode = conn.getResponseCode();
					if (statusCode != HttpURLConnection.HTTP_OK) {
						// Any status other than 200, including other 2xx codes, counts as a failed
						// attempt; continue still runs the finally block, so the connection is
						// closed before the next try.
						errMsg = "HTTP " + statusCode;
						continue;
					}
					final String path = download(conn);
					post(new Runnable() {
						public void run() {
							request.downloadCallback.onSuccess(id, path);
						}
					});
					// Returning skips the failure callback below, and finally still disconnects.
					return;
				} catch (Exception e) {
					// statusCode keeps the last status read, if any; the message becomes "null"
					// when the exception has none.
					errMsg = String.valueOf(e.getMessage());
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
			// Copied into finals for the posted Runnable; they describe only the last attempt.
			final int code = statusCode;
			final String message = errMsg;
			post(new Runnable() {
				public void run() {
					request.downloadCallback.onFailure(id, code, message);
				}
			});
		}

		private String download(HttpURLConnection conn) throws Exception {
			// getContentLength gives -1 when the server sends no length, and that value goes
			// unchanged to onStart and onProgress.
			final long total = conn.getContentLength();
			post(new Runnable() {
				public void run() {
					request.downloadCallback.onStart(id, total);
				}
			});
			File dir = new File(DownloadService.DL_PATH);
			dir.mkdirs();
			// The file is named after the URL's last path segment, so .../files/app.apk is saved
			// as app.apk; URLs that end alike share one destination.
			File dest = new File(dir, Uri.parse(request.url).getLastPathSegment());
			// The temp name includes the id, for example app.apk.5.tmp, so concurrent downloads of
			// the same name write to different temp files.
			File temp = new File(dir, dest.getName() + "." + id + ".tmp");
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(temp);
			boolean done = false;
			try {
				byte[] buffer = new byte[8192];
				long written = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					written += count;
					// Called after each chunk of up to 8192 bytes; the throttle inside decides
					// whether it is posted.
					progress(written, total);
				}
				// The stream is closed before the rename so the data is written out; the second
				// close in finally then does nothing.
				out.close();
				// A false result leads to deleting the temp file and throwing below, which run
				// counts as a failed attempt and retries.
				done = temp.renameTo(dest);
			} finally {
				out.close();
				in.close();
				// This also covers read and write errors: any exit without a successful rename
				// removes the partial file.
				if (!done) {
					temp.delete();
				}
			}
			if (!done) {
				throw new Exception("rename failed " + dest);
			}
			return dest.getPath();
		}

		private void progress(final long written, final long total) {
			long now = System.currentTimeMillis();
			// Skips a chunk when the last post was less than progressIntervalMillis ago, unless
			// that chunk reaches total. For example, with a 500 ms interval and chunks 100, 300
			// and 700 ms after a post, only the 700 ms chunk posts. With total -1, no chunk is
			// exempt.
			if (now - lastProgress < request.progressIntervalMillis && written != total) {
				return;
			}
			lastProgress = now;
			post(new Runnable() {
				public void run() {
					request.downloadCallback.onProgress(id, written, total);
				}
			});
		}
	}

	/**
	 * Every callback goes through here to the handler on the main looper of the Builder's context.
	 */
	private void post(Runnable runnable) {
		handler.post(runnable);
	}

	public static class Builder {
		private Context context;
		/**
		 * With the default of one thread, downloads run one at a time in priority order.
		 */
		private int threadPoolSize = 1;

		public Builder context(Context context) {
			this.context = context;
			return this;
		}

		public Builder threadPoolSize(int threadPoolSize) {
			this.threadPoolSize = threadPoolSize;
			return this;
		}

		/**
		 * context must be set first, because the constructor calls getMainLooper on it.
		 */
		public DownloadManager build() {
			return new DownloadManager(this);
		}
	}
}
