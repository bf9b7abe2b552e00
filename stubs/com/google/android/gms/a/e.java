// Stand-in for the Google analytics tracker (its obfuscated name kept): it keeps its tracking id and sends nothing.
package com.google.android.gms.a;

public class e {
	public final String trackingId;

	e(String trackingId) {
		this.trackingId = trackingId;
	}
}
