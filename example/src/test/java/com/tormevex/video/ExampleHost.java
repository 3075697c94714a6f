package com.tormevex.video;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.tormevex.video.example.ExampleActivity;

import java.io.PrintStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the example app, under Robolectric (mvn -Pexample test, with tormevex.server
 * pointing at the stand-in in stubs/). It starts ExampleActivity, runs the main looper, starts the
 * activities and services that the SDK asks for, and plays what Robolectric's WebView and VideoView
 * don't do by themselves: it finishes page loads, prepares and completes the video, closes the
 * interstitial and the video, and calls the banner page's sqad bridge once for a click. Each
 * listener call is printed as it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Set<WebView> finished = new HashSet<>();

	@Test
	public void run() throws Exception {
		ShadowLog.stream = new PrintStream(System.out, true) {
			@Override
			public void println(String line) {
				if (line.contains(ExampleActivity.TAG)) {
					super.println(line);
				}
			}
		};
		TestSupport.onDevice();
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		boolean clicked = false;
		boolean interstitialClosed = false;
		boolean videoClosed = false;
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end && !(clicked && interstitialClosed && videoClosed)) {
			shadowOf(Looper.getMainLooper()).idle();
			finishLoad(activity.banner.frontWebView);
			finishLoad(activity.interstitialAd.frontWebView);
			finishLoad(activity.fullScreenAd.frontWebView);
			AdWebView bannerPage = activity.banner.frontWebView;
			if (!clicked && bannerPage != null && bannerPage.isAttachedToWindow()) {
				clicked = click(bannerPage);
			}
			AdWebView interstitialPage = activity.interstitialAd.frontWebView;
			if (!interstitialClosed && interstitialPage != null && interstitialPage.isAttachedToWindow()) {
				System.out.println("[host] closes the interstitial");
				TestSupport.find(interstitialPage.getRootView(), ImageButton.class).performClick();
				interstitialClosed = true;
			}
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent() != null) {
				if (VideoAdActivity.class.getName().equals(started.getComponent().getClassName())) {
					playVideo(started);
					videoClosed = true;
				} else {
					System.out.println("[host] starts " + started.getComponent().getShortClassName());
					Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(
							android.app.Activity.class), started).setup();
				}
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				System.out.println("[host] runs DownloadService action " + service.getStringExtra("action"));
				Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
			}
			Thread.sleep(20);
		}
		// Let the last trackers go out.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("[host] done: clicked " + clicked + ", interstitial closed " + interstitialClosed
				+ ", video closed " + videoClosed);
	}

	private void finishLoad(WebView page) {
		if (page != null && finished.add(page)) {
			TestSupport.finishLoad(page);
		}
	}

	/** Does what the page's onclick does: sqad.adClick with the page's tracker list. */
	private boolean click(WebView page) {
		Matcher call = Pattern.compile("sqad\\.adClick\\('([^']*)'\\)")
				.matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
		if (!call.find()) {
			return false;
		}
		System.out.println("[host] clicks the banner: sqad.adClick('" + call.group(1) + "')");
		((JavaScriptInterface) shadowOf(page).getJavascriptInterface("sqad")).adClick(call.group(1));
		return true;
	}

	private void playVideo(Intent intent) {
		ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
		View screen = controller.get().getWindow().getDecorView();
		VideoView videoView = TestSupport.find(screen, VideoView.class);
		System.out.println("[host] video prepared: " + shadowOf(videoView).getVideoPath());
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		System.out.println("[host] video completed");
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("[host] end card shown: " + shadowOf(TestSupport.find(screen, WebView.class)).getLastLoadDataWithBaseURL().data);
		TestSupport.find(screen, ImageButton.class).performClick();
		controller.pause().stop().destroy();
	}
}
