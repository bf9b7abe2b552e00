package com.dorrovo.ads;

/**
 * Receives ad load results and banner visibility changes from an ad network.
 */
public interface AdCallback {

	void onAdLoaded();

	void onAdFailed(String adId, int errorCode);

	boolean onBannerVisibilityChanged(boolean visible);
}
