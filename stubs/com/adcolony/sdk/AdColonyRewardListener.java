// Stand-in for the AdColony ads SDK's reward listener (a plain stand-in).
package com.adcolony.sdk;

public interface AdColonyRewardListener {
	void onReward(AdColonyReward reward);
}
