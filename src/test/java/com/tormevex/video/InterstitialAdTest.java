package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.tormevex.video.utils.PreferencesHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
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

		InterstitialAd ad = new InterstitialAd(context, "Key 1");
		ad.setInterstitialAdListener(sdk);
		sdk.waitFor("config stored", () -> PreferencesHelper.getInstance(context).getConfigTime("key1") == Device.getToday());
		ad.loadInterstitialAd();

		assertTrue(sdk.requested("GET /conf?magic_key=key1"));
		assertEquals(0, AdManager.interstLastUpdate);
		assertTrue(sdk.calls.isEmpty());
	}
}
