// Stand-in for the AdColony ads SDK (a plain stand-in, no network): a request for a configured zone is filled on the
// main thread, one for another zone is not.
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class AdColony {
	static final Set<String> zones = new HashSet<String>();
	static AdColonyRewardListener rewardListener;

	/** Configures the SDK for the app and its zones. */
	public static boolean configure(Activity activity, String options, String appId, String... zoneIds) {
		zones.addAll(Arrays.asList(zoneIds));
		return true;
	}

	/** Requests an interstitial for the zone. */
	public static boolean requestInterstitial(final String zone, final AdColonyInterstitialListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// The request is filled whenever the zone was configured, with no ad server asked,
				// unlike the SDK.
				if (zones.contains(zone))
					listener.onRequestFilled(new AdColonyInterstitial(zone, listener));
				else
					listener.onRequestNotFilled(new AdColonyZone());
			}
		});
		return true;
	}

	/** Sets the listener that rewards reach. */
	public static boolean setRewardListener(AdColonyRewardListener listener) {
		rewardListener = listener;
		return true;
	}

	/** Removes the reward listener. */
	public static boolean removeRewardListener() {
		rewardListener = null;
		return true;
	}
}
