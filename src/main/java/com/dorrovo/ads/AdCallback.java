package com.dorrovo.ads;

/**
 * Receives ad closes, rewards and banner visibility changes from an ad network.
 */
public interface AdCallback {

	void onAdClosed();

	void onAdRewarded(String type, int amount);

	boolean onBannerVisibilityChanged(boolean visible);
}
