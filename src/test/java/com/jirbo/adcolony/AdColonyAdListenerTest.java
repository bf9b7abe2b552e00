/*
 * Drives AdColonyAdapter against the AdColony stubs under Robolectric and records every callback
 * the adapter forwards, through one proxy that acts as both mediation listeners. The stubs post
 * their fill and close on the main looper, so each step calls idle() before events are read. The
 * interstitial test expects load, open, close, click, leaving the app and, after expiry, another
 * load. A zone that was never configured must give a single failure and no ad. The rewarded test
 * adds the video start and the reward, ignores a skipped reward, and expects an old listener to
 * forward nothing after onDestroy.
 */
package com.jirbo.adcolony;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorrovo.aft.Engine;
import com.dorrovo.aft.R;
import com.google.android.gms.ads.mediation.MediationInterstitialListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.mediation.MediationRewardedVideoAdListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdColonyAdListenerTest {

    /** What the mediation was told: the method, then the error code or the reward. */
    final List<String> events = new ArrayList<>();
    /**
     * The field is not final because the tests swap in a new adapter, and the proxy reads it at
     * each event, so its check always uses the current adapter.
     */
    AdColonyAdapter adapter = new AdColonyAdapter();

    /** The mediation's part: one listener of both kinds that notes each event it gets from the adapter. */
    final Object mediation = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MediationInterstitialListener.class, MediationRewardedVideoAdListener.class}, (proxy, m, args) -> {
                // The adapter that is current when a callback runs must be its first argument.
                assertSame(adapter, args[0]);
                // Here a one-argument call adds nothing and a RewardItem becomes type x amount, as
                // zone x1; any other second argument, such as an error code, is appended as it is,
                // giving onAdFailedToLoad3.
                Object extra = args.length < 2 ? "" : args[1] instanceof RewardItem
                        ? ((RewardItem) args[1]).getType() + "x" + ((RewardItem) args[1]).getAmount() : args[1];
                events.add(m.getName() + extra);
                return null;
            });

    static void idle() {
        // Runs every task queued on the main looper, where the stubs post their fill and close
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialEventsReachTheMediation() throws Exception {
        // The zone id comes from the app's resources, and the stub fills only zones passed to
        // AdColony.configure.
        String zone = Engine.start().get().getString(R.string.adcolony_zone_id);
        adapter.requestInterstitialAd(zone, (MediationInterstitialListener) mediation);
        idle();
        // The stub reports the open at once and posts the close, so only the idle after it
        // delivers onAdClosed.
        adapter.showInterstitial();
        idle();
        // These calls go straight to the listener; clicks and leaving the app are expected to be
        // forwarded without an idle.
        adapter.listener.onClicked(adapter.ad);
        adapter.listener.onLeftApplication(adapter.ad);
        // The final onAdLoaded in the list comes only after the idle below, which shows that
        // expiry makes the adapter load again.
        adapter.listener.onExpiring(adapter.ad);
        idle();
        assertEquals(List.of("onAdLoaded", "onAdOpened", "onAdClosed", "onAdClicked", "onAdLeftApplication", "onAdLoaded"), events);

        events.clear();
        adapter = new AdColonyAdapter();
        // No configured zone matches, so the stub answers onRequestNotFilled; the adapter must
        // report failure code 3 and keep no ad.
        adapter.requestInterstitialAd("unknown-zone", (MediationInterstitialListener) mediation);
        idle();
        assertEquals(List.of("onAdFailedToLoad3"), events);
        assertNull(adapter.ad);
    }

    @Test
    public void rewardedEventsReachTheMediationUntilCleared() throws Exception {
        String zone = Engine.start().get().getString(R.string.adcolony_zone_id);
        adapter.requestRewardedVideoAd(zone, (MediationRewardedVideoAdListener) mediation);
        idle();
        adapter.showVideo();
        idle();
        adapter.listener.onClicked(adapter.ad);
        adapter.listener.onLeftApplication(adapter.ad);
        // Open and video start arrive with the show; the reward of one unit named after the zone,
        // and then the close, come on the idle.
        assertEquals(List.of("onAdLoaded", "onAdOpened", "onVideoStarted", "onRewarded" + zone + "x1", "onAdClosed",
                "onAdClicked", "onAdLeftApplication"), events);
        // The reward constructor is package-private, so reflection builds a reward with success
        // false, as for a skipped video.
        Constructor<com.adcolony.sdk.AdColonyReward> skipped = com.adcolony.sdk.AdColonyReward.class
                .getDeclaredConstructor(String.class, int.class, boolean.class);
        skipped.setAccessible(true);
        adapter.listener.onReward(skipped.newInstance(zone, 1, false));
        // The count is still seven because a reward that did not succeed is not forwarded.
        assertEquals(7, events.size());

        events.clear();
        // The listener is kept before onDestroy so the test can still call the one the adapter
        // held.
        AdColonyAdListener listener = adapter.listener;
        adapter.onDestroy();
        listener.onOpened(adapter.ad);
        listener.onClosed(adapter.ad);
        listener.onExpiring(adapter.ad);
        listener.onRequestNotFilled(null);
        idle();
        assertEquals(List.of(), events);

        adapter = new AdColonyAdapter();
        adapter.requestRewardedVideoAd("unknown-zone", (MediationRewardedVideoAdListener) mediation);
        idle();
        // The list was cleared before onDestroy and stayed empty, so this failure must be its only
        // entry.
        assertEquals(List.of("onAdFailedToLoad3"), events);
    }
}
