// Stand-in for the Flurry analytics agent: it sends nothing and keeps what it is told, so a run can show the events.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent {
	public static boolean logEnabled;
	public static String apiKey;
	/** Sessions started and not yet ended. */
	public static int sessions;
	/** One line an event: the name and its params in key order, such as "level_end {coins=5}". */
	public static final List<String> events = new ArrayList<String>();

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String key) {
		apiKey = key;
	}

	public static void logEvent(String name, Map<String, String> params) {
		events.add(name + " " + new TreeMap<String, String>(params));
	}

	public static void onStartSession(Context context) {
		sessions++;
	}

	public static void onEndSession(Context context) {
		sessions--;
	}
}
