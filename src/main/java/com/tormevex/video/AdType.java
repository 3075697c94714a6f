/*
 * Integer codes for four ad formats: reward video, banner, interstitial and fullscreen.
 */
package com.tormevex.video;

public class AdType {
	public static final int REWARD_VIDEO = 1;
	public static final int AD_BANNER = 2;
	public static final int AD_INTERSTITIAL = 3;
	public static final int AD_FULLSCREEN = 4;
}
