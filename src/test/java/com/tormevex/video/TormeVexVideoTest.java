package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.tormevex.video.utils.MD5;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TormeVexVideoTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Context context = RuntimeEnvironment.getApplication();

	@Test
	public void loadCachesTheVideoUnderItsMd5() throws Exception {
		String videoUrl = sdk.url("/media/ad.mp4");
		sdk.answer("/media/ad.mp4", new byte[] {1, 2, 3});
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{'imp':[]},'adext':{},'video':{'video_url':'" + videoUrl + "'}}");

		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();

		sdk.waitForCall("onVideoAdReady");
		assertTrue(TormeVexVideo.getInstance().isVideoReady());
		assertTrue(new File(DownloadService.DL_PATH + MD5.getMD5(videoUrl)).exists());
		assertTrue(sdk.requested("POST /Api/AdTrack/index {\"ad\":{\"magic_key\":\"key1\",\"ad_type\":1}"));
	}

	@Test
	public void playStartsTheVideoActivityWithTheDownloadTrackers() throws Exception {
		String videoUrl = sdk.url("/media/ad.mp4");
		sdk.answer("/media/ad.mp4", new byte[] {1, 2, 3});
		sdk.answer("/Api/AdTrack/index", "{'code':0,'ad':{},'adext':{'down_start':['" + sdk.url("/t/down_start")
				+ "'],'install_start':['" + sdk.url("/t/install_start") + "']},'video':{'video_url':'" + videoUrl + "'}}");
		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();
		sdk.waitForCall("onVideoAdReady");

		TormeVexVideo.getInstance().playVideoAd();

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(VideoAdActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList(sdk.url("/t/down_start")), intent.getStringArrayListExtra(ParserTags.down_start));
		assertEquals(Arrays.asList(sdk.url("/t/install_start")), intent.getStringArrayListExtra(ParserTags.install_start));
	}

	@Test
	public void serverErrorCodeReportsItsMessage() throws Exception {
		sdk.answer("/Api/AdTrack/index", "{'code':1,'msg':'no ad'}");

		TormeVexVideo.getInstance().init(context, "key1", sdk).fetchedVideoAd();

		sdk.waitForCall("onVideoAdFailed no ad");
	}
}
