// Stand-in for the mobile ads SDK's interstitial mediation listener (a plain stand-in): the mediation implements it.
package com.google.android.gms.ads.mediation;

import com.jirbo.adcolony.AdColonyAdapter;

/**
 * Methods take one adapter class, where the mobile ads SDK takes its general
 * MediationInterstitialAdapter.
 */
public interface MediationInterstitialListener {
	/** Loaded. */
	void onAdLoaded(AdColonyAdapter adapter);

	/** Failed to load with an error code. */
	void onAdFailedToLoad(AdColonyAdapter adapter, int errorCode);

	/** Opened. */
	void onAdOpened(AdColonyAdapter adapter);

	/** Closed. */
	void onAdClosed(AdColonyAdapter adapter);

	/** Left the application. */
	void onAdLeftApplication(AdColonyAdapter adapter);

	/** Clicked. */
	void onAdClicked(AdColonyAdapter adapter);
}
