// Stand-in for the mobile ads SDK's rewarded video ad (a plain stand-in, no network): a load succeeds on the main
// thread, a show opens, plays, rewards one unit named after the ad unit, then closes.
package com.google.android.gms.ads.reward;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private RewardedVideoAdListener listener;
	private String unitId;

	public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
		listener = l;
	}

	public void loadAd(String id, AdRequest request) {
		Log.i("AdsStandIn", "load reward " + id + " " + request);
		// Every load succeeds; onRewardedVideoAdFailedToLoad is never called here.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				unitId = id;
				listener.onRewardedVideoAdLoaded();
			}
		});
	}

	/** Shows the loaded video; without one nothing shows. */
	public void show() {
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
				listener.onRewarded(new RewardItem() {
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
