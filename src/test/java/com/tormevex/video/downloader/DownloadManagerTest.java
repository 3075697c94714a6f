/*
 * Checks DownloadManager's retry and failure path against a local server that answers every
 * request with 503. With retryTime 2 and a 10 ms interval, it expects three requests in all (one
 * plus two retries). The callbacks must be exactly two retries then one failure carrying 503 and
 * "HTTP 503", with no start, progress or success. It also checks that an empty URL is refused with
 * -1 and no file is left behind.
 */
package com.tormevex.video.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.tormevex.video.DownloadService;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	/**
	 * Written by download callbacks and read by the polling loop, so a copy-on-write list is used.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger requests = new AtomicInteger();

	@Test
	public void failedDownloadIsRetriedThenReported() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		server.start();
		DownloadManager manager = new DownloadManager.Builder().context(RuntimeEnvironment.getApplication()).threadPoolSize(1).build();
		DownloadRequest request = new DownloadRequest.Builder()
				.url("http://127.0.0.1:" + server.getAddress().getPort() + "/app/busy.apk")
				.downloadCallback(new DownloadCallback() {
					public void onStart(int id, long totalBytes) { events.add("start"); }
					public void onRetry(int id) { events.add("retry"); }
					public void onProgress(int id, long bytesWritten, long totalBytes) { events.add("progress"); }
					public void onSuccess(int id, String path) { events.add("success"); }
					public void onFailure(int id, int statusCode, String errMsg) { events.add("failure " + statusCode + " " + errMsg); }
				})
				.retryTime(2).retryInterval(10, TimeUnit.MILLISECONDS).priority(Priority.HIGH).build();

		// Refused before any request is sent: the count of three below includes none for it.
		assertEquals(-1, manager.add(new DownloadRequest.Builder().url("").build()));
		manager.add(request);
		long end = System.currentTimeMillis() + 10000;
		// Polls for at most ten seconds without failing; a timeout then shows up as a mismatch in
		// the assertions below.
		while (!events.toString().contains("failure") && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		server.stop(0);

		assertEquals(3, requests.get());
		assertEquals("[retry, retry, failure 503 HTTP 503]", events.toString());
		// No busy.apk may remain under DL_PATH after the failure.
		assertFalse(new File(DownloadService.DL_PATH, "busy.apk").exists());
	}
}
