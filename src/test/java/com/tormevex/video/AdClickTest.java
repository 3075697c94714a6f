/*
 * Tests how a shown banner turns clicks into navigation and trackers. In the first test the
 * JavaScript bridge "sqad" receives adClick with tracker urls joined by "@@". IT_CLK_PNT_DOWN_X
 * and IT_CLK_PNT_DOWN_Y in those urls are replaced by the last touch-down point. The click fires
 * onAdClick, opens AdActivity with the ad's lpg, and fetches each given url plus the ad's click
 * trackers. The second test covers links followed inside the page. An apk link starts the download
 * service and records the download under the adext package. Another link opens the landing page,
 * or the ad's deep link when the package manager resolves it.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.webkit.WebViewClient;

import com.tormevex.video.utils.DatabaseUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdClickTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A banner showing an ad with the given members of "ad". */
	private AdBanner showBanner(String ad) throws Exception {
		// The given members are spliced in after the click list, and the adext package later keys
		// the download record.
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{'html':'<p>ad</p>','click':['" + sdk.url("/t/click")
				+ "']," + ad + "},'adext':{'package':'com.example.game'}}");
		AdBanner banner = new AdBanner(activity, AdSize.Size_320X50, "key1");
		banner.setAdBannerListener(sdk);
		activity.setContentView(banner);
		sdk.waitFor("banner page", () -> banner.frontWebView != null);
		TestSupport.finishLoad(banner.frontWebView);
		return banner;
	}

	@Test
	public void bridgeClickOpensTheLandingPageAndSendsTrackers() throws Exception {
		AdWebView page = showBanner("'adtype':2,'lpg':'" + sdk.url("/landing") + "'").frontWebView;
		// The touch at (12, 34) is kept by the page and later written into the tracker url as 12.0
		// and 34.0.
		page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 12, 34, 0));

		((JavaScriptInterface) shadowOf(page).getJavascriptInterface("sqad"))
				.adClick(sdk.url("/t/page?x=IT_CLK_PNT_DOWN_X&y=IT_CLK_PNT_DOWN_Y") + "@@" + sdk.url("/t/page2"));

		assertTrue(sdk.calls.contains("onAdClick"));
		Intent landing = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), landing.getComponent().getClassName());
		assertEquals(sdk.url("/landing"), landing.getStringExtra("url"));
		sdk.waitForRequest("GET /t/page?x=12.0&y=34.0");
		sdk.waitForRequest("GET /t/page2");
		sdk.waitForRequest("GET /t/click");
	}

	@Test
	public void pageLinksDownloadDeepLinkOrLand() throws Exception {
		AdWebView page = showBanner("'lpg':'" + sdk.url("/landing") + "'").frontWebView;
		WebViewClient links = shadowOf(page).getWebViewClient();

		// An upper-case ".APK" suffix is still treated as a download, and the link is reported as
		// handled.
		assertTrue(links.shouldOverrideUrlLoading(page, sdk.url("/app/game.APK")));
		Intent service = TestSupport.startedService("b");
		assertEquals(sdk.url("/app/game.APK"), service.getBundleExtra("extra").getString(ParserTags.lpg));
		// The record found by package name holds the url being downloaded, and the click tracker
		// is sent for the download too.
		assertEquals(sdk.url("/app/game.APK"), DatabaseUtils.getRecord(activity, "", "com.example.game").getUrl());
		sdk.waitForRequest("GET /t/click");

		// Any other link opens AdActivity with the ad's lpg, not with the clicked url.
		assertTrue(links.shouldOverrideUrlLoading(page, sdk.url("/more")));
		assertEquals(sdk.url("/landing"), shadowOf(activity).getNextStartedActivity().getStringExtra("url"));

		// A deep link is only followed once the package manager can resolve it, so a matching
		// ResolveInfo is registered before the same link is tried again.
		page.ad.deep_link = "game://open";
		Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open"));
		ResolveInfo game = new ResolveInfo();
		game.activityInfo = new android.content.pm.ActivityInfo();
		game.activityInfo.packageName = "com.example.game";
		game.activityInfo.name = "Main";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(deepLink, game);
		assertTrue(links.shouldOverrideUrlLoading(page, sdk.url("/more")));
		assertEquals(Uri.parse("game://open"), shadowOf(activity).getNextStartedActivity().getData());
	}
}
