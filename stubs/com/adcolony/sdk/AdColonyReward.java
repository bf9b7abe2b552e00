// Stand-in for the AdColony ads SDK's reward (a plain stand-in).
package com.adcolony.sdk;

public class AdColonyReward {
	private final String name;
	private final int amount;

	AdColonyReward(String name, int amount) {
		this.name = name;
		this.amount = amount;
	}

	/** The amount. */
	public int a() {
		return amount;
	}

	/** The reward's name. */
	public String b() {
		return name;
	}
}
