/*
 * Tests FullScreenAd, whose constructor sends the request at once with the key, the listener and a
 * timeout in milliseconds. In the first test a loaded page becomes the container's first child.
 * onFullScreenAdShow fires, the impression url is fetched, and the bridge's dismiss fires
 * onFullScreenAdDismiss. The second test covers three ways a request ends without a page. A
 * request the server never answers fails at the timeout. A second ad made right after is refused
 * at once for coming too soon. Without App info the request is never sent and one failure is
 * reported.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private FrameLayout container = new FrameLayout(activity);

	@Test
	public void pageFillsTheContainerAndDismisses() throws Exception {
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{'html':'<p>splash</p>','imp':['" + sdk.url("/t/imp") + "']},'adext':{}}");
		activity.setContentView(container);

		// The last argument is the timeout in milliseconds, 3000 here.
		FullScreenAd ad = new FullScreenAd(activity, container, "key1", sdk, 3000);
		sdk.waitFor("splash page", () -> ad.frontWebView != null);
		// Full-screen ads are requested with ad_type 4.
		assertTrue(sdk.requested("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key1\",\"ad_type\":4}"));
		TestSupport.finishLoad(ad.frontWebView);
		assertSame(ad.frontWebView, container.getChildAt(0));
		assertEquals("[onFullScreenAdShow]", sdk.calls.toString());
		sdk.waitForRequest("GET /t/imp");

		((JavaScriptInterface) shadowOf(ad.frontWebView).getJavascriptInterface("sqad")).dismiss();
		assertEquals("[onFullScreenAdShow, onFullScreenAdDismiss]", sdk.calls.toString());
	}

	@Test
	public void throttleTimeoutAndWatchdogEndTheRequest() throws Exception {
		// Holding the endpoint keeps the server silent, so only the timeout can end the request.
		sdk.hold("/Api/AdTrack/index");
		new FullScreenAd(activity, container, "key1", sdk, 2000);
		// After 2000 ms of looper time the failure names the 2000 ms limit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals("[onFullScreenAdFailed request >= 2000]", sdk.calls.toString());

		sdk.calls.clear();
		new FullScreenAd(activity, container, "key1", sdk, 2000);
		// The throttle failure arrives during construction, before any looper time passes, and
		// five more seconds add no timeout failure on top.
		assertEquals("[onFullScreenAdFailed 请求过于频繁!]", sdk.calls.toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("[onFullScreenAdFailed 请求过于频繁!]", sdk.calls.toString());

		// Without app info the request is not sent, and the failure is the only outcome.
		sdk.release();
		sdk.flush();
		sdk.calls.clear();
		sdk.requests.clear();
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{'html':'<p>splash</p>'},'adext':{}}");
		// The throttle stamp is reset and App info cleared, so the only thing stopping the request
		// is the missing app data.
		AdManager.splashLastUpdate = 0;
		App.app = null;
		new FullScreenAd(activity, container, "key1", sdk, 2000);
		sdk.flush();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals("[onFullScreenAdFailed 参数错误]", sdk.calls.toString());
		assertFalse(sdk.requested("POST /Api/AdTrack/index"));
	}
}
