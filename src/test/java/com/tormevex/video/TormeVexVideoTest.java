/*
 * Robolectric tests of the video ad flow against TestSupport's local server. They cover the ad
 * request, caching the video, failure messages with their request counts, starting
 * VideoAdActivity, the end card and its links. Each test scripts server answers, drives
 * TormeVexVideo or the activity, then waits on or checks the recorded calls and requests.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.MD5;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TormeVexVideoTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Application context = RuntimeEnvironment.getApplication();

	/** Answers an ad request with a video ad; adext and video hold extra JSON members. */
	private String answerVideoAd(String adext, String video) {
		// The JSON uses single quotes, which TestSupport.answer turns into double quotes. adext is
		// inserted inside the adext braces, and video is appended after video_start, so it must
		// start with a comma, e.g. ",'html':'<p>end card</p>'". The video is three bytes.
		String videoUrl = sdk.url("/media/ad.mp4");
		sdk.answer("/media/ad.mp4", new byte[] {1, 2, 3});
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{'imp':['" + sdk.url("/t/imp") + "'],'click':['"
				+ sdk.url("/t/click") + "']},'adext':{" + adext + "},'video':{'video_url':'" + videoUrl
				+ "','video_start':['" + sdk.url("/t/video_start") + "']" + video + "}}");
		return videoUrl;
	}

	private Intent loadAndPlay() throws Exception {
		// Robolectric records the activity start without launching it, so the caller builds
		// VideoAdActivity from the returned intent.
		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();
		sdk.waitForCall("onVideoAdReady");
		TormeVexVideo.getInstance().playVideoAd();
		Intent intent = shadowOf(context).getNextStartedActivity();
		assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void loadCachesTheVideoUnderItsMd5() throws Exception {
		String videoUrl = answerVideoAd("", "");

		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();

		sdk.waitForCall("onVideoAdReady");
		assertTrue(TormeVexVideo.getInstance().isVideoReady());
		// The cache path is DL_PATH concatenated directly with the MD5 of the video URL.
		assertTrue(new File(DownloadService.DL_PATH + MD5.getMD5(videoUrl)).exists());
		// The body must begin with the ad object carrying the key and ad_type 1 for a video.
		assertTrue(sdk.requested("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key1\",\"ad_type\":1}"));
	}

	@Test
	public void loadFailuresAreReported() throws Exception {
		sdk.answer("/Api/AdTrack/index", "{'code':1,'msg':'no ad'}");
		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();
		sdk.waitForCall("onVideoAdFailed no ad");

		// code 0 with an empty video_url fails with its own message, unlike code 1, which reports
		// the server's msg.
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{},'adext':{},'video':{'video_url':''}}");
		TormeVexVideo.getInstance().fetchedVideoAd();
		sdk.waitForCall("onVideoAdFailed video url error");
		assertFalse(TormeVexVideo.getInstance().isVideoReady());
	}

	@Test
	public void installedAppIsRetriedThenNotFound() throws Exception {
		answerVideoAd("'package':'com.example.game'", "");
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.game";
		shadowOf(context.getPackageManager()).installPackage(installed);

		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();

		sdk.waitForCall("onVideoAdFailed Video Ad not found");
		// With the advertised package already installed, the SDK sends four ad requests in all
		// before giving up with "Video Ad not found".
		assertEquals(4, sdk.requests.stream().filter(r -> r.startsWith("POST /Api/AdTrack/index")).count());
	}

	@Test
	public void failingDownloadIsRetriedThenCacheError() throws Exception {
		answerVideoAd("", "");
		// Overrides the ad answer so video_url points at /gone.mp4, which has no answer and gets
		// 404. That gives four GETs in all before "Video cache error".
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{},'adext':{},'video':{'video_url':'" + sdk.url("/gone.mp4") + "'}}");

		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();

		sdk.waitForCall("onVideoAdFailed Video cache error");
		assertEquals(4, sdk.requests.stream().filter(r -> r.startsWith("GET /gone.mp4")).count());
	}

	@Test
	public void playStartsTheVideoActivityWithTheDownloadTrackers() throws Exception {
		answerVideoAd("'down_start':['" + sdk.url("/t/down_start") + "'],'install_start':['"
				+ sdk.url("/t/install_start") + "']", "");

		Intent intent = loadAndPlay();

		// adext tracker lists reach the activity as string-array-list extras under the ParserTags
		// names.
		assertEquals(Arrays.asList(sdk.url("/t/down_start")), intent.getStringArrayListExtra(ParserTags.down_start));
		assertEquals(Arrays.asList(sdk.url("/t/install_start")), intent.getStringArrayListExtra(ParserTags.install_start));
	}

	@Test
	public void playedVideoShowsTheEndCardAndCloses() throws Exception {
		String videoUrl = answerVideoAd("", ",'html':'<p>end card</p>'");
		ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class, loadAndPlay()).setup();
		View screen = controller.get().getWindow().getDecorView();
		VideoView video = TestSupport.find(screen, VideoView.class);
		assertEquals(DownloadService.DL_PATH + MD5.getMD5(videoUrl), shadowOf(video).getVideoPath());
		// Without the skip config, no close button is shown while the video plays.
		assertNull(TestSupport.find(screen, ImageButton.class));

		// Prepare is fired twice; the video_start count below shows the tracker is still sent only
		// once. idleFor advances the looper clock one second so the timed progress callback runs.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(sdk.calls.contains("onVideoAdPlayProgress"));
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(sdk.calls.contains("onVideoAdPlayComplete"));
		WebView endCard = TestSupport.find(screen, WebView.class);
		assertEquals("<p>end card</p>", shadowOf(endCard).getLastLoadDataWithBaseURL().data);
		assertEquals(View.VISIBLE, ((View) endCard.getParent()).getVisibility());
		sdk.waitForRequest("GET /t/imp");
		// flush makes sure every queued tracker has been sent before video_start requests are
		// counted.
		sdk.flush();
		assertEquals(1, sdk.requests.stream().filter(r -> r.startsWith("GET /t/video_start")).count());
		TestSupport.find(screen, ImageButton.class).performClick();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop().destroy();
		// Destroying the activity reports close as the last call.
		assertEquals("onVideoAdClose", sdk.calls.get(sdk.calls.size() - 1));
	}

	@Test
	public void closingEarlyFailsThePlayAndSkipConfigShowsCloseAtOnce() throws Exception {
		// The stored video_skip config makes the close button appear right after setup. Destroying
		// before completion reports a play failure.
		sdk.fetchConfig(context, "key1", "{'video_skip':true}");
		answerVideoAd("'package':'com.example.game'", "");
		ActivityController<VideoAdActivity> controller = Robolectric.buildActivity(VideoAdActivity.class, loadAndPlay()).setup();
		shadowOf(Looper.getMainLooper()).idle();

		assertNotNull(TestSupport.find(controller.get().getWindow().getDecorView(), ImageButton.class));
		controller.pause().stop().destroy();
		assertTrue(sdk.calls.contains("onVideoAdPlayFailed Video play error"));
	}

	@Test
	public void endCardLinksDownloadOrOpen() throws Exception {
		answerVideoAd("'package':'com.example.game'", ",'html':'<a href=x>end card</a>'");
		VideoAdActivity activity = Robolectric.buildActivity(VideoAdActivity.class, loadAndPlay()).setup().get();
		WebView endCard = TestSupport.find(activity.getWindow().getDecorView(), WebView.class);
		WebViewClient links = shadowOf(endCard).getWebViewClient();

		// The page gets the location only when the user allows it.
		List<Boolean> granted = new ArrayList<>();
		// The prompt opens a dialog and calls back only when a button is pressed; the negative
		// button grants false.
		shadowOf(endCard).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://ad.example",
				(origin, allow, retain) -> granted.add(allow));
		assertTrue(granted.isEmpty());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(false), granted);

		// An apk link starts a service with action "b" and the URL under lpg in its "extra"
		// bundle. It stores a record for the advertised package and sends the click tracker.
		links.shouldOverrideUrlLoading(endCard, sdk.url("/app/game.apk"));
		Intent service = TestSupport.startedService("b");
		assertEquals(sdk.url("/app/game.apk"), service.getBundleExtra("extra").getString(ParserTags.lpg));
		assertEquals(sdk.url("/app/game.apk"), DatabaseUtils.getRecord(context, "", "com.example.game").getUrl());
		sdk.waitForRequest("GET /t/click");

		// A tel: link is handled (returns true) by starting an ACTION_VIEW activity with the same
		// URI.
		assertTrue(links.shouldOverrideUrlLoading(endCard, "tel:10086"));
		Intent dial = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());
	}
}
