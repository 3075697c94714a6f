/*
 * Tests the HttpUtil task queue. Tasks added at the head run before tail tasks that were queued
 * earlier. A 404 reaches onError as "HTTP 404", and an exception thrown by a parser reaches
 * onError with its message. Each listener records its name and outcome so that order and content
 * can be checked together.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	/**
	 * Results are added from the queue's thread while the test polls, hence a thread-safe list.
	 */
	private final List<String> results = new CopyOnWriteArrayList<>();

	private TaskEntity.OnResultListener listener(String name) {
		return new TaskEntity.OnResultListener() {
			public void onResult(Object result) {
				results.add(name + " ok " + ((TaskEntity) result).outObject);
			}

			public void onError(Object result) {
				results.add(name + " error " + ((TaskEntity) result).errorMsg.errorMessage);
			}
		};
	}

	@Test
	public void headIsServedBeforeTailAndFailuresReachOnError() throws Exception {
		// Holding /first keeps it in flight while the next two tasks are queued, so their run
		// order shows the queue order.
		sdk.hold("/first");
		sdk.answer("/first", "1");
		sdk.answer("/head", "head body");
		HttpUtil.AddTaskToQueueHead("https://ads.example/first", null, 1, new TrackParser(), null);
		sdk.waitForRequest("GET /first");
		HttpUtil.AddTaskToQueueTail("https://ads.example/missing", 2, null, new TrackParser(), listener("tail"));
		HttpUtil.AddTaskToQueueHead("https://ads.example/head", null, 3, new TrackParser(), listener("head"));
		sdk.release();

		sdk.waitFor("both results", () -> results.size() == 2);
		// Head ran before tail even though tail was queued first; request 0 is /first.
		assertEquals("[head ok head body, tail error HTTP 404]", results.toString());
		assertTrue(sdk.requests.get(1).startsWith("GET /head"));
		assertTrue(sdk.requests.get(2).startsWith("GET /missing"));

		sdk.answer("/bad", "not json");
		// The parser throws, and its message becomes errorMsg.errorMessage in the error result.
		HttpUtil.AddTaskToQueueHead("https://ads.example/bad", null, 4, new JsonParser<Object>() {
			public Object parseInBackgroud(Object obj) {
				throw new IllegalStateException("unreadable " + obj);
			}
		}, listener("parser"));
		sdk.waitFor("parser result", () -> results.size() == 3);
		assertEquals("parser error unreadable not json", results.get(2));
	}
}
