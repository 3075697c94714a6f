/*
 * Checks IMEI handling in PreferencesHelper. saveIMEI takes an underscore-separated string, keeps
 * only entries isIMEI accepts, uppercases them and returns them merged with those already stored.
 * In "86123456789012a_null_" only the first entry is kept, as "86123456789012A". isIMEI accepts
 * "1234567890123" but rejects 12 or 19 digits, a letter G, and "1999999999123".
 */
package com.tormevex.video.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {
	@Test
	public void imeisAreFilteredAndMergedWithTheStoredOnes() {
		// Clearing the cached instance makes getInstance build a new helper for this test.
		ReflectionHelpers.setStaticField(PreferencesHelper.class, "dbHelper", null);
		PreferencesHelper preferences = PreferencesHelper.getInstance(RuntimeEnvironment.getApplication());

		assertEquals(Arrays.asList("86123456789012A"), preferences.saveIMEI("86123456789012a_null_"));
		assertEquals(new HashSet<>(Arrays.asList("86123456789012A", "35123456789012")),
				new HashSet<>(preferences.saveIMEI("35123456789012_1000000000123")));

		assertTrue(PreferencesHelper.isIMEI("1234567890123"));
		assertFalse(PreferencesHelper.isIMEI("123456789012"));
		assertFalse(PreferencesHelper.isIMEI("1234567890123456789"));
		assertFalse(PreferencesHelper.isIMEI("12345678901G3"));
		assertFalse(PreferencesHelper.isIMEI("1999999999123"));
	}
}
