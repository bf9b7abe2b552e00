/*
 * Each request builds a new AdColonyAdListener around this adapter and the mediation listener,
 * replaces the previous one and asks AdColony for the zone's interstitial; the listener hands the
 * filled ad back through setAd. A rewarded request also registers the listener for rewards before
 * it asks. Showing does nothing until an ad has been set, and onDestroy clears the listener's
 * references.
 */
package com.jirbo.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitial;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

/**
 * Mediation adapter for AdColony: requests an interstitial or a rewarded video for a zone, holds the
 * ad AdColony fills and shows it.
 */
public class AdColonyAdapter {

    AdColonyAdListener listener;
    AdColonyInterstitial ad;

    void setAd(AdColonyInterstitial ad) {
        this.ad = ad;
    }

    public void requestInterstitialAd(String zoneId, MediationInterstitialListener interstitialListener) {
        listener = new AdColonyAdListener(this, interstitialListener);
        AdColony.requestInterstitial(zoneId, listener);
    }

    public void requestRewardedVideoAd(String zoneId, MediationRewardedVideoAdListener rewardListener) {
        listener = new AdColonyAdListener(this, rewardListener);
        AdColony.setRewardListener(listener);
        AdColony.requestInterstitial(zoneId, listener);
    }

    public void showInterstitial() {
        if (ad != null)
            ad.show();
    }

    /**
     * Rewarded videos are shown the same way as interstitials.
     */
    public void showVideo() {
        showInterstitial();
    }

    public void onDestroy() {
        if (listener != null)
            listener.clearReferences();
    }
}
