// Stand-in for the Google analytics service entry point (its obfuscated name kept): it sends nothing; it logs each
// tracker it makes (tag "AnalyticsStandIn").
package com.google.android.gms.a;

import android.content.Context;
import android.util.Log;

public class c {
	/** The analytics service of the application. */
	public static c a(Context context) {
		return new c();
	}

	/** A tracker for the tracking id. */
	public e a(String trackingId) {
		Log.i("AnalyticsStandIn", "tracker " + trackingId);
		return new e();
	}
}
