// Stand-in for the mobile ads SDK's entry point (a plain stand-in): it hands out the rewarded video ad.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.b_2;

public class g {
	private static b_2 rewarded;

	public static synchronized b_2 a(Context context) {
		if (rewarded == null)
			rewarded = new b_2();
		return rewarded;
	}
}
