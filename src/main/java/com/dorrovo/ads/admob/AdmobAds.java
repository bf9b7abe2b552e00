/*
 * Serves banner, interstitial and rewarded video ads through Google Mobile Ads behind the AdsAPI
 * interface, and passes activity lifecycle events on to the banner and to Chartboost. Callers poll
 * isInterstitialReady or isVideoRewardReady. These start a load on the main thread and report
 * readiness from flags that the ad listeners set. Once an ad is ready, showInterstitial or
 * showVideoReward displays it. The banner is built lazily by showBanner on top of the activity
 * content. It is torn down on pause and on configuration change, and rebuilt on resume or on the
 * next setBannerVisible. The targeting fields feed every request builder, and ad events reach the
 * AdCallback, which pauses and resumes the host. The context must be an Activity.
 */
package com.dorrovo.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.chartboost.sdk.Chartboost;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dorrovo.ads.AdCallback;
import com.dorrovo.ads.AdsAPI;
import com.dorrovo.ads.AdsResources;

import java.util.Calendar;
import java.util.Date;

/**
 * Handles Ads and Banner .
 */
public class AdmobAds extends AdsAPI implements RewardedVideoAdListener {

    private static String TAG = "AdmobImpl";
    /**
     * Last request built by buildAdRequest; isInterstitialReady reuses it when it reloads an
     * existing interstitial.
     */
    AdRequest adRequest;
    private InterstitialAd interstitialAd;
    private AdView bannerView;
    private RewardedVideoAd rewardedVideoAd;

    /**
     * Default placement, overwritten by the constructor argument; showBanner applies it as the
     * gravity of the full-size container.
     */
    private int bannerGravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
    /**
     * Each ad type keeps a loading/loaded pair: loading stops repeated polls from starting a
     * second load, and loaded is set by the listener and cleared when the ad is shown.
     */
    private boolean interstitialLoaded;
    private boolean interstitialLoading;
    private boolean videoLoading; //video is loading
    private boolean videoLoaded; // video is loaded
    /**
     * Targeting values copied into each request at build time; location starts null.
     */
    Date birthday;
    int gender;
    Location location = null;
    private Context context;
    AdCallback callback;
    private boolean loggingEnabled;
    /**
     * Set once in the constructor; when true, isNetworkAvailable returns false, so every banner,
     * interstitial and video path does nothing.
     */
    private boolean googlePlayUnavailable;
    /**
     * Banner state the app asked for, while bannerContainer being null means no banner is on
     * screen right now.
     */
    private boolean bannerVisible = true;
    private RelativeLayout bannerContainer = null;

    /**
     * ctx is later cast to Activity for system services, content views and runOnUiThread, so it
     * must be an Activity.
     */
    public AdmobAds(Context ctx, AdCallback adCallback, int bannerGravity, boolean logEnabled) {
        this.bannerGravity = bannerGravity;
        context = ctx;
        callback = adCallback;
        loggingEnabled = logEnabled;

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) != ConnectionResult.SUCCESS) {
            Log.e(TAG, "isGooglePlayServicesAvailable failed");
            googlePlayUnavailable = true;
        }
    }

    /**
     * Returns app activity.
     */
    Activity getActivity() {
        return ((Activity) context);
    }

    /**
     * Gate used before any ad work: true only when Play services were found at construction and an
     * active network reports connected.
     */
    public boolean isNetworkAvailable() {
        if (googlePlayUnavailable)
            return false;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void setBannerVisible(final Boolean visible, int position) {
        // Acts when the requested state differs or no banner exists; after a pause destroyed the
        // banner, a call with an unchanged value of true still rebuilds it.
        if (isNetworkAvailable() && (bannerVisible != visible || bannerContainer == null)) {
            // View work is posted to the main looper because callers may be on another thread,
            // such as the native or GL thread.
            new Handler(context.getMainLooper()).post(new Runnable() {
                public void run() {
                    // showBanner sets bannerVisible to true when it builds a banner, so the
                    // requested value is assigned after it to win.
                    showBanner();
                    bannerVisible = visible;
                    bannerContainer.setVisibility(bannerVisible ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    /**
     * Nulling the container makes the next showBanner build a new banner; bannerVisible keeps the
     * state the app asked for.
     */
    private void destroyBanner() {
        if (bannerContainer != null) {
            bannerContainer.removeAllViews();
            ((ViewGroup) bannerContainer.getParent()).removeView(bannerContainer);
            bannerContainer = null;
        }
        // destroy releases the AdView's resources; nulling it stops resume and pause from touching
        // a dead view.
        if (bannerView != null) {
            bannerView.destroy();
            bannerView = null;
        }
    }

    @Override
    public void setGender(int userGender) {
        gender = userGender;
        if (loggingEnabled) Log.v(TAG, "gender: " + userGender);
        // Rebuilding here makes the stored adRequest carry the new gender for the next
        // interstitial reload.
        buildAdRequest();
    }

    @Override
    public void setAgeRange(int ageRange) {
        // Birthday is derived as today minus ageRange years, so 25 gives the current date 25 years
        // back; it reaches a request only on the next buildAdRequest call.
        Calendar birthdayCal = Calendar.getInstance();
        birthdayCal.add(Calendar.YEAR, -ageRange);
        birthday = birthdayCal.getTime();

        if (loggingEnabled) Log.v(TAG, "ageRange: " + ageRange);
    }

    @Override
    public void setBirthday(Date date) {
        birthday = date;
        buildAdRequest();
    }

    /**
     * Builds the ad request.
     */
    AdRequest buildAdRequest() {
        // The families flag comes from a boolean resource; when set, it goes both into an AdMob
        // extras bundle and onto the builder.
        if (context.getResources().getBoolean(AdsResources.BoolIds.admob_designed_for_families)) {
            Bundle extras = new Bundle();
            extras.putBoolean("is_designed_for_families", true);
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .setIsDesignedForFamilies(true)
                    .setLocation(location)
                    .setBirthday(birthday)
                    .setGender(gender)
                    .build();
        } else {
            adRequest = new AdRequest.Builder()
                    .setLocation(location)
                    .setBirthday(birthday)
                    .setGender(gender)
                    .build();
        }
        return adRequest;
    }


    /**
     * Creates the interstitial once, attaches the listener and starts the first load; it is
     * reached only from the runnable posted by isInterstitialReady.
     */
    private void initInterstitial() {
        String interstitialId = context.getString(AdsResources.StringIds.admob_interstitial_id);
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(interstitialId);
        if (loggingEnabled) Log.v(TAG, "i:initInterstitial:" + interstitialId);
        // Opening pauses native code through onBannerVisibilityChanged, and closing resumes it
        // through onAdClosed. In AftActivity these map to native_onPause and native_onResume.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                if (loggingEnabled) Log.v(TAG, "i:onAdClosed");
                callback.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (loggingEnabled) Log.v(TAG, "i:onAdFailedToLoad : " + errorCode);
                // Clearing both flags lets the next isInterstitialReady poll start a fresh load.
                interstitialLoading = false;
                interstitialLoaded = false;
            }

            @Override
            public void onAdLeftApplication() {
                if (loggingEnabled) Log.v(TAG, "i:onAdLeftApplication");
            }

            @Override
            public void onAdLoaded() {
                if (loggingEnabled) Log.v(TAG, "i:onAdLoaded");
                interstitialLoading = false;
                interstitialLoaded = true;
            }

            @Override
            public void onAdOpened() {
                if (loggingEnabled) Log.v(TAG, "i:onAdOpened");
                callback.onBannerVisibilityChanged(false);
            }
        });
        // Flags are set before loadAd, so a poll during the load returns false without posting
        // another load.
        interstitialLoading = true;
        interstitialLoaded = false;
        interstitialAd.loadAd(buildAdRequest());
    }

    /**
     * Rewarded video callbacks, delivered because initVideoReward registers this object as the
     * listener.
     */
    public void onRewardedVideoAdLoaded() {
        if (loggingEnabled) Log.v(TAG, "r:Reward based video ad is received.");
        videoLoaded = true;
        videoLoading = false;
    }

    public void onRewardedVideoAdOpened() {
        if (loggingEnabled) Log.v(TAG, "r:Opened reward based video ad.");
    }

    public void onRewardedVideoStarted() {
        if (loggingEnabled) Log.v(TAG, "r:Reward based video ad started playing.");
    }

    public void onRewardedVideoAdClosed() {
        if (loggingEnabled) Log.v(TAG, "r:Opened reward based video ad.");
        callback.onAdClosed();
    }

    /**
     * Forwards the reward type and amount, then calls callback.onAdClosed, which
     * onRewardedVideoAdClosed also calls.
     */
    public void onRewarded(RewardItem rewardItem) {
        callback.onAdRewarded(rewardItem.getType(), rewardItem.getAmount());
        callback.onAdClosed();
    }

    public void onRewardedVideoAdLeftApplication() {
        if (loggingEnabled) Log.v(TAG, "r:Reward based video ad will leave application.");
    }

    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (loggingEnabled) Log.v(TAG, "r:Reward based video ad failed to load : error " + errorCode);
        // Clearing both flags lets the next isVideoRewardReady poll retry the load.
        videoLoaded = false;
        videoLoading = false;
    }

    /**
     * Same targeting as buildAdRequest but without the families extras, and the result is not
     * stored in adRequest; it is used only for the first rewarded load.
     */
    private AdRequest buildRewardRequest() {
        return new AdRequest.Builder()
                .setLocation(location)
                .setBirthday(birthday)
                .setGender(gender)
                .build();
    }

    /**
     * Takes the SDK's shared rewarded instance, registers this as its listener and starts the
     * first load; this log line ignores loggingEnabled.
     */
    private void initVideoReward() {
        String videoReward = context.getString(AdsResources.StringIds.admob_reward_id);
        Log.v(TAG, "r:initVideoReward " + videoReward);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        rewardedVideoAd.loadAd(videoReward, buildRewardRequest());
    }

    /**
     * idx is ignored. It returns true only once onAdLoaded has run; otherwise it starts at most
     * one load and returns false. Trace: the first poll posts initInterstitial and returns false,
     * and a poll after onAdLoaded returns true.
     */
    @Override
    public boolean isInterstitialReady(int idx) {

        if (isNetworkAvailable()) {
            if (interstitialLoaded) {
                return true;
            } else if (!interstitialLoading) {
                // Set before posting so that polls arriving before the runnable runs do not queue
                // more loads.
                interstitialLoading = true;

                new Handler(context.getMainLooper()).post(new Runnable() {

                    public void run() {
                        if (interstitialAd == null) {
                            initInterstitial();
                        } else {
                            // Reload reuses the request stored by the most recent buildAdRequest
                            // call.
                            interstitialAd.loadAd(adRequest);
                        }
                    }
                });
            }
        }
        return false;
    }

    @Override
    public void showVideoReward(int idx) {
        Log.v(TAG, "r:showVideoReward");
        // Clearing loaded first makes the next isVideoRewardReady poll start a new load. The call
        // expects rewardedVideoAd to exist, that is, after a poll returned true.
        videoLoaded = false;

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                rewardedVideoAd.show();
            }
        });
    }

    @Override
    public boolean isVideoRewardReady(int idx) {
        if (isNetworkAvailable()) {
            // While a load is pending it returns false without checking videoLoaded.
            if (!videoLoading) {
                if (videoLoaded) {
                    return true;
                } else {
                    videoLoading = true;

                    new Handler(context.getMainLooper()).post(new Runnable() {

                        public void run() {

                            if (rewardedVideoAd == null) {
                                initVideoReward();
                            } else {
                                // Reloads rebuild the request with buildAdRequest, unlike the
                                // first load, which uses buildRewardRequest.
                                rewardedVideoAd.loadAd(context.getString(AdsResources.StringIds.admob_reward_id), buildAdRequest());
                            }
                        }
                    });
                    // videoLoaded was false on entry to this branch and the load is only posted,
                    // so this returns false.
                    return videoLoaded;
                }
            }
        }
        return false;
    }

    @Override
    public void showInterstitial(int idx) {
        if (loggingEnabled) Log.v(TAG, "i:showInterstitialAd " + idx);
        // Clearing loaded means the next isInterstitialReady poll triggers a reload. show expects
        // interstitialAd to exist, that is, after a poll returned true.
        interstitialLoaded = false;

        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                interstitialAd.show();
            }
        });
    }

    /**
     * Does nothing while a container exists. Otherwise it builds a container matching the parent,
     * puts an AdView inside, starts its load and adds the container over the activity content.
     */
    void showBanner() {

        if (bannerContainer == null) {
            bannerContainer = new RelativeLayout(context);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            bannerContainer.setGravity(bannerGravity);
            bannerContainer.bringToFront();
            bannerContainer.setFocusable(false);
            // The container itself takes no focus from key navigation, though it can take focus in
            // touch mode.
            bannerContainer.setFocusableInTouchMode(true);
            AdRequest request = buildAdRequest();
            bannerView = new AdView(getActivity());
            bannerView.setAdUnitId(context.getString(AdsResources.StringIds.admob_banner_id));
            bannerView.setAdSize(AdSize.g);
            bannerView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    if (loggingEnabled) Log.v(TAG, "b:onAdClosed");
                    callback.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (loggingEnabled) Log.v(TAG, "b:onAdFailedToLoad");
                }

                @Override
                public void onAdLeftApplication() {
                    if (loggingEnabled) Log.v(TAG, "b:onAdLeftApplication");
                }

                @Override
                public void onAdLoaded() {
                    if (loggingEnabled) Log.v(TAG, "b:onAdLoaded");
                }

                @Override
                public void onAdOpened() {
                    if (loggingEnabled) Log.v(TAG, "b:onAdOpened");
                    callback.onBannerVisibilityChanged(false);
                }
            });
            bannerContainer.addView(bannerView);
            bannerView.loadAd(request);
            // Marks the banner shown; setBannerVisible then overrides this with the value it was
            // given.
            bannerVisible = true;
            ((Activity) context).addContentView(bannerContainer, layoutParams);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (loggingEnabled) Log.v(TAG, "c:onConfigurationChanged");
        // The banner is dropped and rebuilt on the next setBannerVisible call, or on the next resume
        // while it is shown.
        destroyBanner();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Chartboost lifecycle calls use the stored activity rather than the activity argument.
        Chartboost.onStart(getActivity());
    }

    @Override
    public void onActivityResumed(Activity activity) {

        // After a pause bannerView is null because onActivityPaused destroys it, so showBanner
        // here builds a fresh banner, unless the app hid it or ads are unavailable.
        if (bannerView != null)
            bannerView.resume();
        // Rebuilds the banner only when the app last asked for it and ads are reachable.
        if (bannerVisible && isNetworkAvailable())
            showBanner();
        Chartboost.onResume(getActivity());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The banner is paused and then destroyed, so every pause ends with no banner on screen.
        if (bannerView != null)
            bannerView.pause();
        destroyBanner();
        Chartboost.onPause(getActivity());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Chartboost.onStop(getActivity());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Chartboost.onDestroy(getActivity());
    }

}
