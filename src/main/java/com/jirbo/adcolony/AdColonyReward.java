/*
 * Immutable reward item that reports the type and amount it was built with.
 */
package com.jirbo.adcolony;

import com.google.android.gms.ads.reward.RewardItem;

/**
 * An AdColony reward as the mediation's reward item.
 */
public class AdColonyReward implements RewardItem {

    private final String type;
    private final int amount;

    /**
     * No checks are made, so a null type or a negative amount is kept as given.
     */
    public AdColonyReward(String type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getAmount() {
        return amount;
    }
}
