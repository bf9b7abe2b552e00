// Stand-in for the Flurry analytics agent: it sends nothing; it logs what it is told (tag "FlurryStandIn"), such as
// "event level_end {coins=5}" with the params in key order, so a run can show the events.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
	private static void log(String line) {
		Log.i("FlurryStandIn", line);
	}

	/** Turns Flurry's own debug messages on or off: the stand-in has none (its trace is not one). */
	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String key) {
		log("init " + key);
	}

	public static void logEvent(String name, Map<String, String> params) {
		log("event " + name + " " + new TreeMap<String, String>(params));
	}

	public static void onStartSession(Context context) {
		log("start session");
	}

	public static void onEndSession(Context context) {
		log("end session");
	}
}
