/*
 * Builds the paired enter and exit animations used when one ad replaces another. Each animation
 * combines a move measured in multiples of the view's own size with an alpha fade. Both run over
 * Constants.Anime_Duration.
 */
package com.tormevex.video.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import com.tormevex.video.Constants;

/**
 * 广告切换动画：新广告从(dx, dy)方向（以自身大小计）移入并淡入，旧广告反向移出并淡出；dx、dy都为0时只淡入淡出
 */
public class SwitchAnime {
	private float dx;
	private float dy;

	SwitchAnime(float dx, float dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public Animation getSwichInAnime(int adSize) {
		// For example, with dx=1 the new view starts one view width to the right and slides into
		// place while going from transparent to opaque.
		return create(dx, dy, 0, 0, 0, 1);
	}

	public Animation getSwitchOutAnime(int adSize) {
		// With dx=1 the old view moves from its place to one width to the left while fading out,
		// so both views travel the same way.
		return create(0, 0, -dx, -dy, 1, 0);
	}

	private Animation create(float fromX, float fromY, float toX, float toY, float fromAlpha, float toAlpha) {
		// Passing true makes the translation and the fade share the set's interpolator.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY));
		set.addAnimation(new AlphaAnimation(fromAlpha, toAlpha));
		// A duration set on the set applies to both child animations.
		set.setDuration(Constants.Anime_Duration);
		return set;
	}
}
