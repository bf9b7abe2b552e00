// Stand-in for the Google analytics service entry point: it sends nothing; it logs each
// tracker it makes (tag "AnalyticsStandIn").
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
	/** The analytics service of the application. */
	public static GoogleAnalytics getInstance(Context context) {
		// New object on each call; the real getInstance returns one shared instance.
		return new GoogleAnalytics();
	}

	/** A tracker for the tracking id. */
	public Tracker newTracker(String trackingId) {
		Log.i("AnalyticsStandIn", "tracker " + trackingId);
		return new Tracker();
	}
}
