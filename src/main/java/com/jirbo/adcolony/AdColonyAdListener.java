package com.jirbo.adcolony;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

/**
 * Bridges AdColony interstitial and reward events to a mediation listener, serving either an
 * interstitial or a rewarded video depending on which constructor built it. Most ad events first
 * store the ad on the adapter, then forward to the one listener that was supplied. After
 * clearReferences every event is ignored, because each one checks the adapter first. An expiring
 * ad triggers a fresh request for the same zone with this listener.
 */
class AdColonyAdListener extends AdColonyInterstitialListener implements AdColonyRewardListener {

    private MediationInterstitialListener interstitialListener;
    private MediationRewardedVideoAdListener rewardListener;
    /**
     * Fixed by the constructor; it picks which listener each event goes to, since the other
     * listener stays null.
     */
    private boolean isRewarded;

    private AdColonyAdapter adapter;

    AdColonyAdListener(AdColonyAdapter adapter, MediationInterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
        this.adapter = adapter;
    }

    AdColonyAdListener(AdColonyAdapter adapter, MediationRewardedVideoAdListener rewardListener) {
        this.rewardListener = rewardListener;
        this.adapter = adapter;
        // Only this constructor sets the flag, so the interstitial constructor leaves it at the
        // default false.
        this.isRewarded = true;
    }

    @Override
    public void onRequestFilled(com.adcolony.sdk.AdColonyInterstitial ad) {
        if (adapter != null) {
            adapter.setAd(ad);
            if (isRewarded) {
                rewardListener.onAdLoaded(adapter);
            } else {
                interstitialListener.onAdLoaded(adapter);
            }
        }
    }

    @Override
    public void onClicked(com.adcolony.sdk.AdColonyInterstitial ad) {
        if (adapter != null) {
            adapter.setAd(ad);
            if (isRewarded) {
                rewardListener.onAdClicked(adapter);
            } else {
                interstitialListener.onAdClicked(adapter);
            }
        }
    }

    @Override
    public void onClosed(com.adcolony.sdk.AdColonyInterstitial ad) {
        if (adapter != null) {
            adapter.setAd(ad);
            if (isRewarded) {
                rewardListener.onAdClosed(adapter);
            } else {
                interstitialListener.onAdClosed(adapter);
            }
        }
    }

    @Override
    public void onExpiring(com.adcolony.sdk.AdColonyInterstitial ad) {
        if (adapter != null) {
            adapter.setAd(ad);
            // Re-requests from the expiring ad's zone with this same listener, so a new fill
            // arrives at onRequestFilled and is reported as loaded again.
            AdColony.requestInterstitial(ad.getZoneID(), this);
        }
    }

    @Override
    public void onIAPEvent(com.adcolony.sdk.AdColonyInterstitial ad, String product_id, int engagement_type) {
        if (adapter != null) {
            // Purchase events only update the stored ad; neither mediation listener is told.
            adapter.setAd(ad);
        }
    }

    @Override
    public void onLeftApplication(com.adcolony.sdk.AdColonyInterstitial ad) {
        if (adapter != null) {
            adapter.setAd(ad);
            if (isRewarded) {
                rewardListener.onAdLeftApplication(adapter);
            } else {
                interstitialListener.onAdLeftApplication(adapter);
            }
        }
    }

    @Override
    public void onOpened(com.adcolony.sdk.AdColonyInterstitial ad) {
        if (adapter != null) {
            adapter.setAd(ad);

            if (isRewarded) {
                rewardListener.onAdOpened(adapter);
                // A rewarded show reports both the ad opening and its video start from this one
                // event.
                rewardListener.onVideoStarted(adapter);
            } else {
                interstitialListener.onAdOpened(adapter);
            }
        }
    }

    @Override
    public void onRequestNotFilled(AdColonyZone zone) {
        if (adapter != null) {
            // Drops any previously stored ad so the adapter does not keep a stale one after a
            // failed request.
            adapter.setAd(null);

            if (isRewarded) {
                // The rewarded path also removes the reward listener registered with AdColony
                // before reporting failure with code 3. The interstitial path reports the same
                // code without this step.
                AdColony.removeRewardListener();
                rewardListener.onAdFailedToLoad(adapter, 3);
            } else {
                interstitialListener.onAdFailedToLoad(adapter, 3);
            }
        }
    }

    @Override
    public void onReward(com.adcolony.sdk.AdColonyReward reward) {
        // A skipped or aborted video reports an unsuccessful reward, which earns nothing.
        if (adapter != null && reward.success()) {
            // Copies the name and amount into this package's AdColonyReward type, which is what
            // the mediation listener receives; unlike the other events, this one does not update
            // the ad on the adapter.
            AdColonyReward r = new AdColonyReward(reward.getRewardName(), reward.getRewardAmount());
            rewardListener.onRewarded(adapter, r);
        }
    }

    /**
     * Call this once the adapter is done with the listener. Nulling the adapter turns every later
     * callback into a no-op, so the null listeners are never reached.
     */
    void clearReferences() {
        adapter = null;
        interstitialListener = null;
        rewardListener = null;
    }
}
