// Stand-in for the Google analytics tracker: the app only makes it, so it holds nothing.
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}
}
