// Stand-in for the mobile ads SDK's interstitial mediation listener (a plain stand-in): the mediation implements it.
package com.google.android.gms.ads.mediation;

import com.jirbo.adcolony.AdColonyAdapter;

public interface d {
	/** Loaded. */
	void a(AdColonyAdapter adapter);

	/** Failed to load with an error code. */
	void a(AdColonyAdapter adapter, int errorCode);

	/** Opened. */
	void b(AdColonyAdapter adapter);

	/** Closed. */
	void c(AdColonyAdapter adapter);

	/** Left the application. */
	void d(AdColonyAdapter adapter);

	/** Clicked. */
	void e(AdColonyAdapter adapter);
}
