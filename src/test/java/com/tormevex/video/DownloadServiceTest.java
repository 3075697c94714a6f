package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.tormevex.video.utils.DatabaseUtils;
import com.tormevex.video.utils.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	/** Runs the service for the intent that the SDK asked Android to start. */
	private void runStartedService() {
		Intent intent = shadowOf(context).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	/** Android's part: hands a broadcast to the receivers that the manifest declares for it. */
	private void deliverToManifestReceivers(Intent intent) throws Exception {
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
		record.setInstallsucc(Utils.list2String(new ArrayList<>(Arrays.asList(sdk.url("/t/install_succ")))));
		DatabaseUtils.insertRecord(context, record);

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
		deliverToManifestReceivers(added);
		runStartedService();

		sdk.waitForRequest("GET /t/install_succ");
	}
}
