/*
 * Requests added at the head go ahead of those already waiting, and requests added at the tail
 * wait behind them. One daemon worker, started on first use, takes from the head and runs tasks
 * one at a time. execute sends the request, runs the task's parser on the worker, and posts
 * onResult or onError with the task itself to the main thread. A request with an entity is sent as
 * a JSON POST, otherwise as a GET.
 */
package com.tormevex.video.net;

import android.os.Handler;
import android.os.Looper;

import com.tormevex.video.JsonParser;
import com.tormevex.video.utils.SDKLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * 请求队列：一个后台线程依次发送，结果在主线程回调。
 * 设置了系统属性 tormevex.server（如 http://127.0.0.1:8765）时，每个请求地址的协议和主机换成它。
 */
public class HttpUtil {
	/**
	 * Shared by all callers and unbounded, so adding never blocks.
	 */
	private static final LinkedBlockingDeque<TaskEntity> queue = new LinkedBlockingDeque<TaskEntity>();
	/**
	 * Set once by startWorker and never cleared, so at most one worker is started per process.
	 */
	private static Thread worker;

	public static void AddTaskToQueueHead(String url, HttpEntity entity, Header[] headers, int taskId,
			JsonParser<?> parser, TaskEntity.OnResultListener listener) {
		// offerFirst puts this task next in line; several head adds run newest first, so A then B
		// at the head runs B, then A.
		queue.offerFirst(newTask(url, entity, headers, taskId, parser, listener));
		startWorker();
	}

	public static void AddTaskToQueueHead(String url, HttpEntity entity, int taskId,
			JsonParser<?> parser, TaskEntity.OnResultListener listener) {
		AddTaskToQueueHead(url, entity, null, taskId, parser, listener);
	}

	public static void AddTaskToQueueTail(String url, int taskId, HttpEntity entity,
			JsonParser<?> parser, TaskEntity.OnResultListener listener) {
		// Tail tasks run after everything already queued.
		queue.offerLast(newTask(url, entity, null, taskId, parser, listener));
		startWorker();
	}

	private static TaskEntity newTask(String url, HttpEntity entity, Header[] headers, int taskId,
			JsonParser<?> parser, TaskEntity.OnResultListener listener) {
		TaskEntity task = new TaskEntity();
		task.url = url;
		task.entity = entity;
		task.headers = headers;
		task.taskId = taskId;
		task.parser = parser;
		task.listener = listener;
		return task;
	}

	/**
	 * synchronized so that two first adds from different threads cannot both create a worker.
	 */
	private static synchronized void startWorker() {
		if (worker != null) {
			return;
		}
		worker = new Thread("HttpUtil") {
			@Override
			public void run() {
				while (true) {
					try {
						// takeFirst blocks while the queue is empty; only an interrupt ends the
						// loop.
						execute(queue.takeFirst());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// As a daemon, the worker does not by itself keep the JVM running.
		worker.setDaemon(true);
		worker.start();
	}

	private static void execute(final TaskEntity task) {
		boolean ok = false;
		try {
			// Any exception from sending or parsing, including a non-2xx status, is caught below
			// and becomes onError.
			String body = send(task);
			if (task.parser != null) {
				// Without a parser, outObject stays null and the body is dropped.
				task.outObject = task.parser.parseInBackgroud(body);
			}
			ok = true;
		} catch (Throwable e) {
			// errorMessage becomes "null" when the throwable has no message.
			task.errorMsg.errorMessage = String.valueOf(e.getMessage());
			SDKLog.e("HttpUtil", task.url + " " + task.errorMsg.errorMessage);
		}
		if (task.listener == null) {
			return;
		}
		final boolean success = ok;
		// The listener always runs on the main thread, even for requests queued from it, and
		// receives the same TaskEntity as its argument.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (success) {
					task.listener.onResult(task);
				} else {
					task.listener.onError(task);
				}
			}
		});
	}

	private static String send(TaskEntity task) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(task.url)).openConnection();
		// The timeouts are in milliseconds: 15 s to connect and 30 s between reads.
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		// Headers are set before the body is written, because request properties can no longer
		// change once the connection is open.
		if (task.headers != null) {
			for (Header header : task.headers) {
				conn.setRequestProperty(header.getName(), header.getValue());
			}
		}
		if (task.entity != null) {
			// Having a body alone selects POST and the JSON content type, whatever the entity's
			// own type.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			// writeTo streams the body into the connection; closing the stream ends the request
			// body.
			task.entity.writeTo(out);
			out.close();
		}
		try {
			int code = conn.getResponseCode();
			// Only 2xx answers count as success; for example, 201 passes and 404 throws.
			if (code < 200 || code >= 300) {
				throw new Exception("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			// Decoded as UTF-8 whatever charset the response declares.
			return bytes.toString("UTF-8");
		} finally {
			// Disconnects after a success and after a bad status alike.
			conn.disconnect();
		}
	}

	private static String serverUrl(String url) {
		String server = System.getProperty("tormevex.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", server);
	}
}
