// Stand-in for the mobile ads SDK's interstitial (a plain stand-in, no network): a load succeeds, a show opens then closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
	private String unitId;
	private AdListener listener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String id) {
		unitId = id;
	}

	public void setAdListener(AdListener l) {
		listener = l;
	}

	public void loadAd(AdRequest request) {
		// No check that the unit id was set; the mobile ads SDK throws when it was not.
		request.load("interstitial", unitId, new AdListener() {
			@Override
			public void onAdLoaded() {
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	/** Shows the loaded ad: it opens, and closes on the main thread; without a loaded ad nothing shows. */
	public void show() {
		if (!loaded) {
			Log.w("AdsStandIn", "interstitial not loaded");
			return;
		}
		loaded = false;
		listener.onAdOpened();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAdClosed();
			}
		});
	}
}
