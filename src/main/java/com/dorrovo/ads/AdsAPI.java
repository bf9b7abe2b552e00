/*
 * Holds one process-wide ad adapter and exposes static int-returning entry points that forward
 * each call to it. A caller first registers a concrete subclass with addAdapter. Every static
 * native method then returns -1 while no adapter is registered, and otherwise calls the matching
 * abstract method on the stored instance.
 */
package com.dorrovo.ads;

import android.app.Application;
import android.content.res.Configuration;

import java.util.Date;

/**
 * Base class for all Ads network
 *
 */
public abstract class AdsAPI implements Application.ActivityLifecycleCallbacks {

	/**
	 * Last adapter passed to addAdapter; null until the first registration, which every static
	 * entry point checks before use.
	 */
	static AdsAPI instance;

	// Add adapter to API
	public static AdsAPI addAdapter(AdsAPI api) {
		// A later call replaces any earlier adapter rather than adding to a list, so only the most
		// recent one receives calls.
		instance = api;
		return instance;
	}

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void setGender(int gender);
	public static int nativeSetGender(int value) {
		if (instance == null)
			return -1;
		instance.setGender(value);
		return 0;
	}

	public abstract void setAgeRange(int ageRange);
	public static int nativeSetAgeRange(int ageRange)
	{
		if (instance == null)
			return -1;
		instance.setAgeRange(ageRange);
		return 0;
	}

	public abstract void setBirthday(Date birthday);
	public static int nativeSetBirthday(long birthday)
	{
		if (instance == null)
			return -1;
		// The long is taken as milliseconds since the epoch.
		instance.setBirthday(new Date(birthday));
		return 0;
	}

	public abstract boolean isVideoRewardReady(int idx);
	public static int nativeVideoRewardReady(int idx) {
		if (instance == null)
			return -1;
		// Readiness is encoded as 1 for ready and 0 for not ready, which keeps -1 free to mean no
		// adapter.
		return instance.isVideoRewardReady(idx) ? 1 : 0;
	}

	public abstract boolean isInterstitialReady(int idx);
	public static int nativeInterstialReady(int idx) {
		if (instance == null)
			return -1;
		return instance.isInterstitialReady(idx) ? 1 : 0;
	}

	public abstract void showVideoReward(int idx);
	public static int nativeShowVideoReward(int idx) {
		if (instance == null)
			return -1;
		instance.showVideoReward(idx);
		return 0;
	}

	public abstract void showInterstitial(int idx);
	public static int nativeShowInterstitial(int idx) {
		if (instance == null)
			return -1;
		instance.showInterstitial(idx);
		return 0;
	}

	// Show and hide the banner
	public abstract void setBannerVisible(Boolean visible, int position);
	public static int nativeSetBannerStatus(int visible, int position) {
		if (instance == null)
			return -1;
		// Any nonzero value counts as visible, so 1 and 2 both show the banner and only 0 hides
		// it.
		instance.setBannerVisible(visible != 0, position);
		return 0;
	}
}
