/*
 * Checks that AdParser maps an ad answer onto Ad fields, and that the AdSize helpers pick fitted
 * sizes. A full answer fills the ad, adext and video sections. When parts are missing, msg and pkg
 * become empty strings, video_url stays null and tracker lists are empty. A refused answer keeps
 * its code and msg. The size test sets the global device width and reads the fitted banner,
 * interstitial and splash widths for each value.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdParserTest {
	private Ad parse(String json) {
		// The test JSON is written with single quotes, which are swapped for double quotes before
		// parsing.
		return (Ad) new AdParser().parseInBackgroud(json.replace('\'', '"'));
	}

	@Test
	public void fullAnswerFillsEveryPart() {
		Ad ad = parse("{'code':0,'msg':'ok','ad':{'lpg':'l','deep_link':'d','adtype':1,'imp':['i1','i2'],'click':['c'],"
				+ "'html':'<p>'},'adext':{'package':'p','app_name':'n','down_start':['ds'],'down_succ':['dc'],"
				+ "'install_start':['is'],'install_succ':['ic'],'active':['a']},'video':{'video_url':'v','duration':15,"
				+ "'html':'end','video_hurl':'h','video_start':['vs'],'video_imp':['vi'],'video_click':['vc'],"
				+ "'hide_logo':1,'is_touch':1,'notify':1}}");

		// The ad's "html" lands in html while the video section's "html" lands in video_html;
		// adext "package" lands in pkg.
		assertEquals("ok l d 1 <p> p n", ad.msg + " " + ad.lpg + " " + ad.deep_link + " " + ad.adtype + " " + ad.html
				+ " " + ad.pkg + " " + ad.app_name);
		assertEquals(Arrays.asList("i1", "i2"), ad.imp);
		assertEquals("[c][ds][dc][is][ic][a]", "" + ad.click + ad.down_start + ad.down_succ + ad.install_start
				+ ad.install_succ + ad.active);
		assertEquals("v 15 end h [vs][vi][vc] 1 1 1", ad.video_url + " " + ad.duration + " " + ad.video_html + " "
				+ ad.video_hurl + " " + ad.video_start + ad.video_imp + ad.video_click + " " + ad.hide_logo + " "
				+ ad.is_touch + " " + ad.notify);
	}

	@Test
	public void missingOptionalPartsKeepTheirDefaults() {
		Ad ad = parse("{'code':0,'ad':{'html':'<p>','lpg':'l','imp':['i']}}");
		assertEquals("<p>", ad.html);
		assertEquals("", ad.msg);
		assertEquals("l", ad.lpg);
		assertEquals(Arrays.asList("i"), ad.imp);
		assertEquals("", ad.pkg);
		// Missing strings are not all defaulted alike: msg and pkg read as "", but video_url is
		// null.
		assertNull(ad.video_url);
		assertTrue(ad.click.isEmpty() && ad.down_start.isEmpty() && ad.video_start.isEmpty());

		// An answer with a nonzero code and no ad section still yields an Ad carrying that code
		// and message.
		Ad refused = parse("{'code':3,'msg':'no fill'}");
		assertEquals(3, refused.code);
		assertEquals("no fill", refused.msg);
	}

	@Test
	public void fittedSizesTakeTheWidestThatFits() {
		int[] widths = {300, 320, 700, 728, 1080};
		StringBuilder fitted = new StringBuilder();
		for (int width : widths) {
			// Device.device_width is static, so each pass sets it before reading sizes; for
			// example, 700 gives 640, 600 and 960, and 1080 gives 960, 600 and 1024.
			Device.device_width = width;
			fitted.append(AdSize.getAdWidth(AdSize.getFixAdBanner())).append('/')
					.append(AdSize.getAdWidth(AdSize.getFixInterstitial())).append('/')
					.append(AdSize.getAdWidth(AdSize.getFixSplash())).append(' ');
		}
		assertEquals("320/300/960 320/300/960 640/600/960 728/600/960 960/600/1024 ", fitted.toString());
		// Size_NA has a height of 0.
		assertEquals(0, AdSize.getAdHeight(AdSize.Size_NA));
	}
}
