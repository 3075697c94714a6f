package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageButton;

import com.tormevex.video.utils.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private String bannerAd() {
		return "{'code':0,'ad':{'html':'<p>banner</p>','imp':['" + sdk.url("/t/imp") + "']},'adext':{}}";
	}

	@Test
	public void attachedBannerShowsItsAdAndCloses() throws Exception {
		sdk.answer("/Api/AdTrack/index", bannerAd());
		AdBanner banner = new AdBanner(activity, AdSize.Size_320X50, "key1");
		banner.setAdBannerListener(sdk);
		activity.setContentView(banner);

		sdk.waitFor("banner page", () -> banner.frontWebView != null);
		assertTrue(sdk.requested("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key1\",\"ad_type\":2}"));
		assertTrue(sdk.requests.get(sdk.requests.size() - 1).contains("\"adwidth\":320,\"adheight\":50"));
		TestSupport.finishLoad(banner.frontWebView);
		assertEquals(1, banner.viewSwitcher.getChildCount());
		assertTrue(sdk.calls.contains("onAdShow"));
		sdk.waitForRequest("GET /t/imp");

		TestSupport.find(banner.viewSwitcher, ImageButton.class).performClick();
		assertEquals(0, banner.viewSwitcher.getChildCount());
		assertTrue(sdk.calls.contains("onAdClose"));
	}

	@Test
	public void statusAndDailyCapGateTheRequest() throws Exception {
		sdk.answer("/Api/AdTrack/index", bannerAd());
		PreferencesHelper preferences = PreferencesHelper.getInstance(activity);
		sdk.fetchConfig(activity, "key1", "{'status':false}");
		activity.setContentView(new AdBanner(activity, "key1"));
		assertEquals(0, preferences.getBannerTimes());

		sdk.fetchConfig(activity, "key2", "{'status':true,'frequency':1}");
		preferences.saveBLastTime();
		preferences.saveBannerTimes(2);
		activity.setContentView(new AdBanner(activity, "key2"));
		assertEquals(2, preferences.getBannerTimes());

		preferences.saveBannerTimes(1);
		activity.setContentView(new AdBanner(activity, "key2"));
		assertEquals(2, preferences.getBannerTimes());
		sdk.waitForRequest("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key2\"");
	}
}
