// Stand-in for the AdColony ads SDK's interstitial (a plain stand-in, no network): a show opens it, rewards one unit
// named after the zone when a reward listener is set, and closes it on the main thread.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public class AdColonyInterstitial {
	private final String zone;
	private final AdColonyInterstitialListener listener;
	private boolean shown;

	AdColonyInterstitial(String zone, AdColonyInterstitialListener listener) {
		this.zone = zone;
		this.listener = listener;
	}

	/** Shows the ad once; false when it was shown already. */
	public boolean show() {
		if (shown)
			return false;
		shown = true;
		listener.onOpened(this);
		// Reward and close follow on the next main-looper pass with no ad played, while in the SDK
		// they wait on the viewer.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (AdColony.rewardListener != null)
					AdColony.rewardListener.onReward(new AdColonyReward(zone, 1, true));
				listener.onClosed(AdColonyInterstitial.this);
			}
		});
		return true;
	}

	/** The zone id. */
	public String getZoneID() {
		return zone;
	}
}
