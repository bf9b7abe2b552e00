// Stand-in for the mobile ads SDK's rewarded video mediation listener (a plain stand-in): the mediation implements it.
package com.google.android.gms.ads.reward.mediation;

import com.google.android.gms.ads.reward.a_2;
import com.jirbo.adcolony.AdColonyAdapter;

public interface MediationRewardedVideoAdListener {
	/** Loaded. */
	void b(AdColonyAdapter adapter);

	/** Failed to load with an error code. */
	void b(AdColonyAdapter adapter, int errorCode);

	/** Opened. */
	void c(AdColonyAdapter adapter);

	/** Started playing. */
	void d(AdColonyAdapter adapter);

	/** Closed. */
	void e(AdColonyAdapter adapter);

	/** Clicked. */
	void f(AdColonyAdapter adapter);

	/** Left the application. */
	void g(AdColonyAdapter adapter);

	void onRewarded(AdColonyAdapter adapter, a_2 reward);
}
