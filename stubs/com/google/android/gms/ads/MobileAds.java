// Stand-in for the mobile ads SDK's entry point (a plain stand-in): it hands out the rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
	private static RewardedVideoAd rewarded;

	public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
		if (rewarded == null)
			rewarded = new RewardedVideoAd();
		return rewarded;
	}
}
