/*
 * Tests DatabaseUtils against a fresh database file. Before each test the cached provider is
 * cleared and the file deleted, and record() builds entries owned by the app's package and dated
 * today. The tests show the matching rules: an insert or update finds an existing row by package
 * when one is given, otherwise by URL. Today's records exclude rows dated another day.
 */
package com.tormevex.video.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.tormevex.video.Device;
import com.tormevex.video.DownloadService;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {
	private Application context = RuntimeEnvironment.getApplication();

	@Before
	public void freshDatabase() {
		ReflectionHelpers.setStaticField(DatabaseProvider.class, "provider", null);
		// The provider is nulled first so the next DatabaseUtils call opens the file again rather
		// than reusing a handle to the deleted one.
		new File(DownloadService.DL_PATH + File.separator + "fanqiead2.db").delete();
	}

	private static Record record(String url, String pkg, String tracker) {
		Record record = new Record();
		record.setUrl(url);
		record.setPkgName(pkg);
		record.setDownsucc(tracker);
		record.setOwner(RuntimeEnvironment.getApplication().getPackageName());
		record.setDayofyear(Device.getToday());
		return record;
	}

	@Test
	public void insertUpdatesByPackageElseByUrl() {
		long id = DatabaseUtils.insertRecord(context, record("u1", "com.example.game", "[\"a,b\",\"c@@d\"]"));
		// A second insert for the same package returns the same id and replaces its URL and
		// tracker. The lookup by "u1" still finds the row, which now holds "u2".
		assertEquals(id, DatabaseUtils.insertRecord(context, record("u2", "com.example.game", "[\"e\"]")));
		Record byPackage = DatabaseUtils.getRecord(context, "u1", "com.example.game");
		assertEquals("u2", byPackage.getUrl());
		assertEquals("[\"e\"]", byPackage.getDownsucc());

		// With a null or empty package, matching falls back to the URL; a URL with no row and no
		// package gives null.
		long byUrl = DatabaseUtils.insertRecord(context, record("u3", null, null));
		assertEquals(byUrl, DatabaseUtils.insertRecord(context, record("u3", "", "[]")));
		assertEquals("[]", DatabaseUtils.getRecord(context, "u3", "").getDownsucc());
		assertNull(DatabaseUtils.getRecord(context, "u4", null));
	}

	@Test
	public void todayRecordsAndFilePathUpdate() {
		Record old = record("u1", "com.old", null);
		old.setDayofyear(Device.getToday() - 1);
		DatabaseUtils.insertRecord(context, old);
		// The yesterday-dated row is left out of today's records, so only one of the two is
		// returned.
		DatabaseUtils.insertRecord(context, record("u2", "com.example.game", null));

		Record path = new Record();
		path.setFilePath("/sdcard/game.apk");
		path.setOwner(context.getPackageName());
		path.setDayofyear(Device.getToday());
		// Updating by package sets the file path and leaves the URL "u2" as it was, though the
		// update record has no URL.
		DatabaseUtils.updateRecord(context, path, "com.example.game");

		assertEquals(1, DatabaseUtils.getTodayRecords(context).size());
		assertEquals("/sdcard/game.apk", DatabaseUtils.getTodayRecords(context).get(0).getFilePath());
		assertEquals("u2", DatabaseUtils.getRecord(context, "", "com.example.game").getUrl());
	}
}
