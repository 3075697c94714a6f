/*
 * Tests AdBanner against the TestSupport server. Attaching a banner POSTs to the ad endpoint with
 * its magic key, ad_type 2 and a 320x50 size. The loaded page goes into the view switcher,
 * onAdShow fires and the impression url is fetched. The close button empties the switcher and
 * fires onAdClose, and 120 seconds of main-looper time later a new ad fills it. The second test
 * shows how the stored config status and the daily count in PreferencesHelper decide whether a
 * banner request counts at all.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ImageButton;

import com.tormevex.video.utils.PreferencesHelper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	/**
	 * The activity is resumed and given window focus before any banner is attached to it.
	 */
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();

	private String bannerAd() {
		return bannerAd("/t/imp");
	}

	private String bannerAd(String imp) {
		// Minimal answer: code 0, a small html body, one impression url on the test server and an
		// empty adext.
		return "{'code':0,'ad':{'html':'<p>banner</p>','imp':['" + sdk.url(imp) + "']},'adext':{}}";
	}

	@Test
	public void attachedBannerShowsItsAdAndCloses() throws Exception {
		sdk.answer("/Api/AdTrack/index", bannerAd());
		AdBanner banner = new AdBanner(activity, AdSize.Size_320X50, "key1");
		banner.setAdBannerListener(sdk);
		activity.setContentView(banner);

		// The request and the page are built off the test thread, so the test polls until
		// frontWebView appears.
		sdk.waitFor("banner page", () -> banner.frontWebView != null);
		assertTrue(sdk.requested("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key1\",\"ad_type\":2}"));
		// The size comes from the AdSize passed to the constructor: Size_320X50 gives adwidth 320
		// and adheight 50.
		assertTrue(sdk.requests.get(sdk.requests.size() - 1).contains("\"adwidth\":320,\"adheight\":50"));
		TestSupport.finishLoad(banner.frontWebView);
		assertEquals(1, banner.viewSwitcher.getChildCount());
		assertTrue(sdk.calls.contains("onAdShow"));
		sdk.waitForRequest("GET /t/imp");

		new AdBanner(activity, "key1");
		TestSupport.find(banner.viewSwitcher, ImageButton.class).performClick();
		assertEquals(0, banner.viewSwitcher.getChildCount());
		assertTrue(sdk.calls.contains("onAdClose"));

		// Two minutes after the close, the next ad takes the emptied switcher.
		AdWebView first = banner.frontWebView;
		sdk.answer("/Api/AdTrack/index", bannerAd("/t/imp2"));
		// Advancing the main looper clock by 120 seconds runs every post delayed within that span,
		// including the next banner request.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		sdk.waitFor("next banner page", () -> banner.frontWebView != first || banner.backWebView != null);
		AdWebView next = banner.backWebView != null ? banner.backWebView : banner.frontWebView;
		TestSupport.finishLoad(next);
		assertSame(next, TestSupport.find(banner.viewSwitcher, AdWebView.class));
		sdk.waitForRequest("GET /t/imp2");
	}

	@Test
	public void statusAndDailyCapGateTheRequest() throws Exception {
		sdk.answer("/Api/AdTrack/index", bannerAd());
		PreferencesHelper preferences = PreferencesHelper.getInstance(activity);
		sdk.fetchConfig(activity, "key1", "{'status':false}");
		activity.setContentView(new AdBanner(activity, "key1"));
		// With status false, the banner does not count a show, so the count stays 0.
		assertEquals(0, preferences.getBannerTimes());

		sdk.fetchConfig(activity, "key2", "{'status':true,'frequency':1}");
		// A stamp of today plus a count of 1 against frequency 1 reaches the cap, so this banner
		// leaves the count at 1.
		preferences.saveBLastTime();
		preferences.saveBannerTimes(1);
		activity.setContentView(new AdBanner(activity, "key2"));
		assertEquals(1, preferences.getBannerTimes());

		// A count left from an earlier day does not block.
		activity.getSharedPreferences("TormeVexAd", Context.MODE_PRIVATE).edit().putInt(PreferencesHelper.B_LASTTIME, 1).commit();
		preferences.saveBannerTimes(5);
		activity.setContentView(new AdBanner(activity, "key2"));
		assertEquals(1, preferences.getBannerTimes());
		sdk.waitForRequest("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key2\"");
	}
}
