package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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

	private void fetchConfig(String key, String json) throws Exception {
		sdk.answer("/conf", json);
		AdManager.getInstance().initAdManager(context, key);
		sdk.waitFor("config stored", () -> PreferencesHelper.getInstance(context).getConfigTime(key) == Device.getToday());
	}

	@Test
	public void startFillsAppAndDeviceAndFetchesTheConfig() throws Exception {
		fetchConfig("key1", "{'status':true,'frequency':3,'interval':30,'video_skip':true}");

		assertTrue(sdk.requested("GET /conf?magic_key=key1"));
		assertTrue(new File(DownloadService.DL_PATH).isDirectory());
		assertEquals(context.getPackageName(), App.app.getString(ParserTags.pkg));
		String deviceSn = Device.device.getString(ParserTags.device_sn);
		assertEquals(32, deviceSn.length());
		assertEquals(deviceSn, PreferencesHelper.getInstance(context).getDevice_SN());
		assertEquals(deviceSn, Device.readStringFromFile(new File(Device.getSdcardPath() + "/Android/.device_sn")));
		Intent service = shadowOf(context).getNextStartedService();
		assertEquals("e", service.getStringExtra("action"));
		assertEquals(true, ConfigureModule.getConfigureData("key1", "status"));
		assertEquals(true, ConfigureModule.getConfigureData("key1", "video_skip"));
	}

	@Test
	public void intervalAndFrequencyAreReadUnderTheirOwnNames() throws Exception {
		fetchConfig("key1", "{'frequency':3,'interval':30}");

		assertEquals(30, ConfigureModule.getConfigureData("key1", "interval"));
		assertEquals(3, ConfigureModule.getConfigureData("key1", "frequency"));
	}
}
