// Stand-in for the Chartboost ads SDK (a plain stand-in, no network): it keeps its app id and the activity it
// runs in.
package com.chartboost.sdk;

import android.app.Activity;

public final class Chartboost {
	static String appId;
	static String appSignature;
	static Activity activity;

	public static void startWithAppId(Activity a, String id, String signature) {
		appId = id;
		appSignature = signature;
	}

	public static void onCreate(Activity a) {
		activity = a;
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
		activity = null;
	}
}
