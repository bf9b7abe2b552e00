// Stand-in for the mobile ads SDK's rewarded video mediation listener (a plain stand-in): the mediation implements it.
package com.google.android.gms.ads.reward.mediation;

import com.google.android.gms.ads.reward.RewardItem;
import com.jirbo.adcolony.AdColonyAdapter;

/**
 * Methods take one adapter class, where the mobile ads SDK takes its general
 * MediationRewardedVideoAdAdapter.
 */
public interface MediationRewardedVideoAdListener {
	/** Loaded. */
	void onAdLoaded(AdColonyAdapter adapter);

	/** Failed to load with an error code. */
	void onAdFailedToLoad(AdColonyAdapter adapter, int errorCode);

	/** Opened. */
	void onAdOpened(AdColonyAdapter adapter);

	/** Started playing. */
	void onVideoStarted(AdColonyAdapter adapter);

	/** Closed. */
	void onAdClosed(AdColonyAdapter adapter);

	/** Clicked. */
	void onAdClicked(AdColonyAdapter adapter);

	/** Left the application. */
	void onAdLeftApplication(AdColonyAdapter adapter);

	void onRewarded(AdColonyAdapter adapter, RewardItem reward);
}
