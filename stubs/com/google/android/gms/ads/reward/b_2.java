// Stand-in for the mobile ads SDK's rewarded video ad (a plain stand-in, no network): a load succeeds on the main
// thread, a show opens, plays, rewards one unit named after the ad unit, then closes.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class b_2 {
	private c listener;
	private String unitId;

	public void a(c l) {
		listener = l;
	}

	public void a(String id, com.google.android.gms.ads.c request) {
		Log.i("AdsStandIn", "load reward " + id + " " + request);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				unitId = id;
				listener.onRewardedVideoAdLoaded();
			}
		});
	}

	/** Shows the loaded video; without one nothing shows. */
	public void a() {
		if (unitId == null) {
			Log.w("AdsStandIn", "reward not loaded");
			return;
		}
		final String type = unitId;
		unitId = null;
		listener.onRewardedVideoAdOpened();
		listener.onRewardedVideoStarted();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onRewarded(new a_2() {
					public String getType() {
						return type;
					}

					public int getAmount() {
						return 1;
					}
				});
				listener.onRewardedVideoAdClosed();
			}
		});
	}
}
