// Stand-in for the Chartboost ads SDK (a plain stand-in, no network): it shows no ads, so its setup and the activity's
// lifecycle calls have nothing to do.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
	/**
	 * Empty here, while the Chartboost SDK starts its session with the app id and signature.
	 */
	public static void startWithAppId(Activity a, String id, String signature) {
	}

	public static void onCreate(Activity a) {
	}

	public static void onStart(Activity a) {
	}

	public static void onResume(Activity a) {
	}

	public static void onPause(Activity a) {
	}

	public static void onStop(Activity a) {
	}

	public static void onDestroy(Activity a) {
	}
}
