/*
 * Tests InterstitialAd. The first test shows that a key typed as "Key 1" is looked up as "key1",
 * and that with status false a load starts nothing and sends no callbacks. The second test covers
 * the full cycle. A show before any load does nothing, and a load POSTs with ad_type 3. The
 * finished page makes the ad ready, and a show then attaches it with a close button and fetches
 * the impression url. A close detaches it, and a later show does not bring it back. The third test
 * checks the daily cap and the throttle stamp in AdManager.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ImageButton;

import com.tormevex.video.utils.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Application context = RuntimeEnvironment.getApplication();

	@Test
	public void keyTypedInCapitalsFindsItsConfig() throws Exception {
		sdk.answer("/conf", "{'status':false}");

		// The config is requested as "key1": the space is dropped and the letters are lower-cased.
		InterstitialAd ad = new InterstitialAd(context, "Key 1");
		ad.setInterstitialAdListener(sdk);
		// Loading waits until the stored config time equals today, so the status is known before
		// the load.
		sdk.waitFor("config stored", () -> PreferencesHelper.getInstance(context).getConfigTime("key1") == Device.getToday());
		ad.loadInterstitialAd();

		assertTrue(sdk.requested("GET /conf?magic_key=key1"));
		// interstLastUpdate stays 0, so no request was started.
		assertEquals(0, AdManager.interstLastUpdate);
		assertTrue(sdk.calls.isEmpty());
	}

	@Test
	public void loadedAdIsShownInAnOverlayAndCloses() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{'html':'<p>ad</p>','imp':['" + sdk.url("/t/imp") + "']},'adext':{}}");
		// With no active network info set, the request below is still sent.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		InterstitialAd ad = new InterstitialAd(activity, "key1");
		ad.setInterstitialAdListener(sdk);
		TestSupport.onDevice();
		// Showing before any load sends no callback.
		ad.showInterstitialAd(activity);
		assertTrue(sdk.calls.isEmpty());

		ad.loadInterstitialAd();
		sdk.waitFor("interstitial page", () -> ad.frontWebView != null);
		assertTrue(sdk.requested("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key1\",\"ad_type\":3}"));
		TestSupport.finishLoad(ad.frontWebView);
		// The ad is only ready once its page has finished loading.
		assertTrue(ad.isInterstitialAdReady());
		assertTrue(sdk.calls.contains("onInterstitialAdReady"));

		ad.showInterstitialAd(activity);
		sdk.waitForRequest("GET /t/imp");
		assertTrue(sdk.calls.contains("onInterstitialAdShow"));
		assertTrue(ad.frontWebView.isAttachedToWindow());
		TestSupport.find(ad.frontWebView.getRootView(), ImageButton.class).performClick();
		assertTrue(sdk.calls.contains("onInterstitialAdClose"));
		assertFalse(ad.frontWebView.isAttachedToWindow());
		// A second show after close leaves the page detached.
		ad.showInterstitialAd(activity);
		assertFalse(ad.frontWebView.isAttachedToWindow());
	}

	@Test
	public void throttleAndDailyCapStopTheLoad() throws Exception {
		sdk.fetchConfig(context, "key1", "{'frequency':1}");
		PreferencesHelper preferences = PreferencesHelper.getInstance(context);
		InterstitialAd ad = new InterstitialAd(context, "key1");
		// A stamp of today plus a count of 1 against frequency 1 reaches the cap, so the load is
		// refused before any request.
		preferences.saveILastTime();
		preferences.saveInterTimes(1);
		ad.loadInterstitialAd();
		assertEquals(0, AdManager.interstLastUpdate);

		// A count left from an earlier day does not block.
		context.getSharedPreferences("TormeVexAd", Context.MODE_PRIVATE).edit().putInt(PreferencesHelper.I_LASTTIME, 1).commit();
		preferences.saveInterTimes(5);
		ad.loadInterstitialAd();
		long queued = AdManager.interstLastUpdate;
		assertTrue(queued > 0);
		assertEquals(1, preferences.getInterTimes());

		// The state is reset so only the throttle can refuse this load; the stamp and the count of
		// 0 both stay unchanged.
		ad.adViewState = InterstitialAd.Default_State;
		preferences.saveInterTimes(0);
		ad.loadInterstitialAd();
		assertEquals(queued, AdManager.interstLastUpdate);
		assertEquals(0, preferences.getInterTimes());
	}
}
