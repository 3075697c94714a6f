/*
 * Tests DownloadService and the receiver declared for installed packages. The SDK calls
 * actionDownloadService with an action letter and a bundle. The test takes the intent Android was
 * asked to start and runs it through Robolectric. Action "b" downloads the apk named by lpg, sends
 * its download and install-start trackers, asks Android to install it and shows a notification.
 * Action "d" comes from the package-added receiver and sends install-success trackers. Action "e"
 * notifies about a finished download of today. Download records in DatabaseUtils are keyed by
 * package name and hold tracker lists serialised as one string. A failed download is retried once,
 * then dropped until a new start asks for it.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Application context = RuntimeEnvironment.getApplication();

	/** Runs the service for the start with this action that the SDK asked Android for. */
	private void runStartedService(String action) {
		Intent intent = TestSupport.startedService(action);
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Records hold tracker lists as one string, and list2String makes that form for a single url.
	 */
	private static String trackers(String url) {
		return Utils.list2String(new ArrayList<>(Arrays.asList(url)));
	}

	/**
	 * Reads the first shown notification's text, or null when none is shown yet, so tests can poll
	 * for it.
	 */
	private String notificationText() {
		List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
		return shown.isEmpty() ? null : shadowOf(shown.get(0)).getContentText().toString();
	}

	/** Android's part: hands a broadcast to the receivers that the manifest declares for it. */
	private void deliverToManifestReceivers(Intent intent) throws Exception {
		// Exactly one manifest receiver must match; it is built by class name with its no-arg
		// constructor and given the intent directly.
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, receivers.size());
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name)
				.getDeclaredConstructor().newInstance();
		receiver.onReceive(context, intent);
	}

	@Test
	public void installedPackageSendsItsInstallTrackers() throws Exception {
		Record record = new Record();
		record.setUrl(sdk.url("/app/game.apk"));
		record.setPkgName("com.example.game");
		record.setInstallsucc(trackers(sdk.url("/t/install_succ")));
		DatabaseUtils.insertRecord(context, record);

		// The package name in the "package:" Uri matches the stored record, whose install-success
		// tracker should then be fetched through action "d".
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
		deliverToManifestReceivers(added);
		runStartedService("d");

		sdk.waitForRequest("GET /t/install_succ");
	}

	@Test
	public void downloadSendsItsTrackersAndAsksToInstall() throws Exception {
		// The server answers with the bytes of a real apk built by TestSupport, so the install
		// step has a file it can read.
		sdk.answer("/app/game.apk", Files.readAllBytes(TestSupport.buildApk(new File(context.getCacheDir(), "apk")).toPath()));
		Record record = new Record();
		record.setUrl(sdk.url("/app/game.apk"));
		record.setPkgName("com.example.game");
		record.setAppname("Example Game");
		record.setDownstart(trackers(sdk.url("/t/down_start")));
		record.setDownsucc(trackers(sdk.url("/t/down_succ")));
		record.setInstallstart(trackers(sdk.url("/t/install_start")));
		DatabaseUtils.insertRecord(context, record);
		Bundle bundle = new Bundle();
		bundle.putString(ParserTags.lpg, record.getUrl());
		bundle.putString(ParserTags.pkg, "com.example.game");

		DownloadService.actionDownloadService(context, "b", bundle);
		runStartedService("b");

		sdk.waitForRequest("GET /t/down_start");
		sdk.waitForRequest("GET /t/install_start");
		// The download-success tracker has already gone out by the time the install-start tracker
		// arrives.
		assertTrue(sdk.requested("GET /t/down_succ"));
		// The file is saved under DL_PATH with the url's last path segment as its name, and the
		// record's file path is updated to it.
		String apk = DownloadService.DL_PATH + "game.apk";
		Intent install = shadowOf(context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.parse("file://" + apk), install.getData());
		// The notification text starts with the record's app name.
		assertEquals("Example Game已下载完成,点击请安装!", notificationText());
		assertEquals(apk, DatabaseUtils.getRecord(context, "", "com.example.game").getFilePath());
	}

	@Test
	public void downloadWithoutARecordIsStillInstalled() throws Exception {
		// No record exists for this package, yet the download still ends in an install request.
		sdk.answer("/app/game.apk", Files.readAllBytes(TestSupport.buildApk(new File(context.getCacheDir(), "apk")).toPath()));
		Bundle bundle = new Bundle();
		bundle.putString(ParserTags.lpg, sdk.url("/app/game.apk"));
		bundle.putString(ParserTags.pkg, "com.example.game");

		DownloadService.actionDownloadService(context, "b", bundle);
		runStartedService("b");

		sdk.waitFor("install", () -> shadowOf(context).peekNextStartedActivity() != null);
		assertEquals(Uri.parse("file://" + DownloadService.DL_PATH + "game.apk"), shadowOf(context).getNextStartedActivity().getData());
	}

	@Test
	public void failedDownloadIsTriedOnceMoreThenMayBeAskedForAgain() throws Exception {
		Record record = new Record();
		record.setUrl(sdk.url("/app/gone.apk"));
		record.setPkgName("com.example.game");
		DatabaseUtils.insertRecord(context, record);
		Bundle bundle = new Bundle();
		bundle.putString(ParserTags.lpg, record.getUrl());
		bundle.putString(ParserTags.pkg, "com.example.game");
		DownloadService.actionDownloadService(context, "b", bundle);
		Intent start = TestSupport.startedService("b");
		DownloadService service = Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1).get();
		// The static in-flight map, keyed by download id, is read by reflection to follow the
		// retry.
		Map<Integer, Record> inFlight = (Map<Integer, Record>) TestSupport.get(DownloadService.class, "currentHashMap");

		// The download manager's report once its own retries have failed.
		int first = inFlight.keySet().iterator().next();
		// The first failure queues one retry under a new id, so the map still holds one entry; the
		// second failure drops it.
		service.onFailure(first, 404, "HTTP 404");
		assertEquals(1, inFlight.size());
		service.onFailure(inFlight.keySet().iterator().next(), 404, "HTTP 404");
		assertTrue(inFlight.isEmpty());

		// A fresh start command for the same download queues it again.
		service.onStartCommand(start, 0, 2);
		assertEquals(1, inFlight.size());
	}

	@Test
	public void unfinishedDownloadOfTodayIsNotified() throws Exception {
		File apk = TestSupport.buildApk(new File(DownloadService.DL_PATH));
		Record record = new Record();
		record.setUrl(sdk.url("/app/game.apk"));
		record.setPkgName("com.example.game");
		record.setAppname("Example Game");
		// The owner is this app's package and the day is today; the file path is set through an
		// update after the insert.
		record.setOwner(context.getPackageName());
		record.setDayofyear(Device.getToday());
		DatabaseUtils.insertRecord(context, record);
		record.setFilePath(apk.getPath());
		DatabaseUtils.updateRecord(context, record, "com.example.game");

		// Action "e" needs no bundle.
		DownloadService.actionDownloadService(context, "e", null);
		runStartedService("e");

		sdk.waitFor("notification", () -> notificationText() != null);
		assertEquals("Example Game已下载完成,点击请安装!", notificationText());
	}
}
