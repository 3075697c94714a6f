/*
 * Shows one ad view as a window through the system WindowManager and tells a listener when it is
 * shown, fails or closes. All state sits in static fields shared by the three methods, so init
 * must run before show or remove.
 */
package com.tormevex.video;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

public class ShowWindowAdvertUtils {

	private static WindowManager windowManager;
	private static Context context;
	private static View adView;
	private static WindowManager.LayoutParams param;
	private static InterstitialAdListener interstitialAdListener;

	public static void init(final Context mcontext, View view,
			WindowManager.LayoutParams params, InterstitialAdListener listener) {

		context = mcontext;
		// Takes down a view still held from an earlier init, passing false so that the listener
		// gets no close call for it.
		if (windowManager != null && view != null && params != null) {
			remove(false);
		}

		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		adView = view;
		param = params;
		param.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;

		interstitialAdListener = listener;
	}

	public static void show() {

		try {
			if (adView != null) {
				windowManager.addView(adView, param);
			}
		} catch (Throwable e) {
			// The window was refused: nothing is shown.
			if (interstitialAdListener != null) {
				interstitialAdListener.onInterstitialAdFailed(e.getMessage());
			}
			return;
		}
		if (interstitialAdListener != null) {
			interstitialAdListener.onInterstitialAdShow();
		}
	}

	/**
	 * A close is reported only when isRemove is true and a view is held. The view is cleared after
	 * it is removed, so a second call does nothing.
	 */
	public static void remove(boolean isRemove) {
		if (isRemove && adView!=null && interstitialAdListener != null) {
			interstitialAdListener.onInterstitialAdClose();
		}

		try {
			if (adView != null) {
				windowManager.removeViewImmediate(adView);

				adView = null;
			}

		} catch (Throwable e) {

		}

	}

}
