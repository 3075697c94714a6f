/*
 * Tests SDK start-up, which goes through TestSupport.fetchConfig or AdManager.initAdManager.
 * Start-up requests /conf with the magic key and creates the download directory. It fills App and
 * Device with the package name, cell ids and a 32-character device serial, which is saved both in
 * preferences and in a file on the sdcard. It then starts the download service with action "e".
 * Config values are stored per key and read back with their JSON types. A key is fetched only once
 * a day, and an answer that is not JSON is never stored.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.tormevex.video.utils.PreferencesHelper;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigureModuleTest {
	@Rule
	public TestSupport sdk = new TestSupport();
	private Application context = RuntimeEnvironment.getApplication();

	@Test
	public void startFillsAppAndDeviceAndFetchesTheConfig() throws Exception {
		// Fixed lac and cid values let the test see them copied into Device.device; the location
		// permission is granted first.
		Bundle cell = new Bundle();
		cell.putInt("lac", 4660);
		cell.putInt("cid", 22136);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(new GsmCellLocation(cell));
		shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		sdk.fetchConfig(context, "key1", "{'status':true,'frequency':3,'interval':30,'video_skip':true}");

		assertTrue(sdk.requested("GET /conf?magic_key=key1"));
		assertTrue(new File(DownloadService.DL_PATH).isDirectory());
		assertEquals(context.getPackageName(), App.app.getString(ParserTags.pkg));
		String deviceSn = Device.device.getString(ParserTags.device_sn);
		// The serial is 32 characters long, and the same value must appear in preferences and in
		// the hidden sdcard file.
		assertEquals(32, deviceSn.length());
		assertEquals("22136 4660", Device.device.getString(ParserTags.cid) + " " + Device.device.getString(ParserTags.lac));
		assertEquals(deviceSn, PreferencesHelper.getInstance(context).getDevice_SN());
		assertEquals(deviceSn, Device.readStringFromFile(new File(Device.getSdcardPath() + "/Android/.device_sn")));
		Intent service = shadowOf(context).getNextStartedService();
		// "e" is the same action that DownloadServiceTest uses to notify about today's finished
		// downloads.
		assertEquals("e", service.getStringExtra("action"));
		// Values keep their JSON types: booleans come back as Boolean and numbers as Integer, as
		// the interval and frequency checks require.
		assertEquals(true, ConfigureModule.getConfigureData("key1", "status"));
		assertEquals(true, ConfigureModule.getConfigureData("key1", "video_skip"));
	}

	@Test
	public void intervalAndFrequencyAreReadUnderTheirOwnNames() throws Exception {
		sdk.fetchConfig(context, "key1", "{'frequency':3,'interval':30}");

		assertEquals(30, ConfigureModule.getConfigureData("key1", "interval"));
		assertEquals(3, ConfigureModule.getConfigureData("key1", "frequency"));
	}

	@Test
	public void fetchedOnceADayAndOnlyValidJsonIsStored() throws Exception {
		// An unparsable answer stores nothing and leaves the config time at 0, so a later start
		// fetches again.
		sdk.answer("/conf", "not json");
		AdManager.getInstance().initAdManager(context, "key2");
		sdk.flush();
		assertNull(ConfigureModule.getConfigureData("key2", "status"));
		assertEquals(0, PreferencesHelper.getInstance(context).getConfigTime("key2"));

		sdk.fetchConfig(context, "key1", "{'status':false}");
		AdManager.getInstance().initAdManager(context, "key1");
		sdk.flush();
		// A second initAdManager on the same day sends no new request for key1.
		assertEquals(1, sdk.requests.stream().filter(r -> r.startsWith("GET /conf?magic_key=key1")).count());
		assertEquals(false, ConfigureModule.getConfigureData("key1", "status"));
		// Keys absent from the stored JSON read as null, and so does any key of a magic key never
		// fetched.
		assertNull(ConfigureModule.getConfigureData("key1", "frequency"));
		assertNull(ConfigureModule.getConfigureData("key3", "status"));
	}
}
