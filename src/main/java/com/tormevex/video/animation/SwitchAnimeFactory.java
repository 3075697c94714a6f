/*
 * Maps an animation type code to a SwitchAnime direction and can pick one of the three codes at
 * random.
 */
package com.tormevex.video.animation;

import java.util.Random;

public class SwitchAnimeFactory {
	public static final int TYPE_FADE = 1;
	public static final int TYPE_SLIDE_LEFT = 2;
	public static final int TYPE_SLIDE_UP = 3;

	private static Random random = new Random();

	public static int randomAnimeType() {
		// nextInt(3) gives 0 to 2, so the result is 1 to 3, which is TYPE_FADE through
		// TYPE_SLIDE_UP.
		return TYPE_FADE + random.nextInt(3);
	}

	/**
	 * 未知类型用淡入淡出
	 */
	public static SwitchAnime getSwitchAnimation(int type) {
		switch (type) {
		case TYPE_SLIDE_LEFT:
			// (1, 0) enters from the right and exits to the left.
			return new SwitchAnime(1, 0);
		case TYPE_SLIDE_UP:
			return new SwitchAnime(0, 1);
		default:
			return new SwitchAnime(0, 0);
		}
	}
}
