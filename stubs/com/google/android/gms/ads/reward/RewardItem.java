// Stand-in for the mobile ads SDK's reward item (a plain stand-in).
package com.google.android.gms.ads.reward;

public interface RewardItem {
	String getType();

	int getAmount();
}
