/*
 * Drives AdActivity under Robolectric, launched with a "url" extra pointing at the TestSupport
 * server. It checks that the WebView loads that url, that the progress bar hides at 100 percent,
 * that a close button exists and that Back moves through page history. It then checks link
 * handling: a non-web scheme goes to another activity and the page stays open, while an apk link
 * starts the download service with action "b" and finishes the activity.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
	@Rule
	public TestSupport sdk = new TestSupport();

	@Test
	public void landingPageLoadsAndHandlesItsLinks() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class).putExtra("url", sdk.url("/landing"));
		AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		View screen = activity.getWindow().getDecorView();
		WebView page = TestSupport.find(screen, WebView.class);
		assertEquals(sdk.url("/landing"), shadowOf(page).getLastLoadedUrl());
		ProgressBar progress = TestSupport.find(screen, ProgressBar.class);
		// No real page loads here, so progress is pushed through the chrome client by hand.
		shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
		assertEquals(View.GONE, progress.getVisibility());
		assertNotNull(TestSupport.find(screen, ImageButton.class));
		// With history available, Back is expected to call goBack once rather than closing the
		// activity.
		shadowOf(page).setCanGoBack(true);
		TestSupport.finishLoad(page);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(page).getGoBackInvocations());

		// The link is reported as handled, and its Uri becomes the data of the next started
		// activity.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "sms:10086"));
		assertEquals(Uri.parse("sms:10086"), shadowOf(activity).getNextStartedActivity().getData());
		assertFalse(activity.isFinishing());

		// The apk url reaches the service inside the "extra" bundle under ParserTags.lpg, and the
		// landing page closes after handing it off.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, sdk.url("/app/game.apk"));
		Intent service = TestSupport.startedService("b");
		assertEquals(sdk.url("/app/game.apk"), service.getBundleExtra("extra").getString(ParserTags.lpg));
		assertTrue(activity.isFinishing());
	}
}
