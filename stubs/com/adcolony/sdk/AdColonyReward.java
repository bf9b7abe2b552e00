// Stand-in for the AdColony ads SDK's reward (a plain stand-in).
package com.adcolony.sdk;

public class AdColonyReward {
	private final String name;
	private final int amount;
	private final boolean success;

	AdColonyReward(String name, int amount, boolean success) {
		this.name = name;
		this.amount = amount;
		this.success = success;
	}

	/** The amount. */
	public int getRewardAmount() {
		return amount;
	}

	/** The reward's name. */
	public String getRewardName() {
		return name;
	}

	/** Whether the video was watched to its reward (false when skipped or aborted). */
	public boolean success() {
		return success;
	}
}
