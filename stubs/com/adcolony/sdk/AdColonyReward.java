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
	public int a() {
		return amount;
	}

	/** The reward's name. */
	public String b() {
		return name;
	}

	/** Whether the video was watched to its reward (false when skipped or aborted). */
	public boolean c() {
		return success;
	}
}
