/*
 * Drives the ads bridge through its native entry points under Robolectric and checks the results
 * in the engine's recorded calls, in the activity's views and in the ad loads logged under a test
 * tag. Each test starts the app with start, which registers the Google Play services package
 * first, and runs posted work with idle. A ready query only starts a load, so the load shows up
 * after idling. The answers are -1 without an adapter, 0 when the call was done or the ad is not
 * ready, and 1 once the ad is ready.
 */
package com.dorrovo.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsAPITest {

    /** Starts the app with Google Play services installed. */
    static ActivityController<AftActivity> start() throws Exception {
        // Adds the package to the shadow package manager so that the check for Google Play
        // services finds it; Engine.start alone leaves it out, which
        // noAdWithoutPlayServicesOrNetwork relies on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.google.android.gms");
        return Engine.start();
    }

    static void idle() {
        // Runs every task queued on the main looper, such as the loads and callbacks posted by the
        // ready and show calls.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ad loads the stand-in logged for a kind, such as "interstitial". */
    static List<String> loads(String kind) {
        List<String> out = new java.util.ArrayList<>();
        // Keeps messages that begin with "load " and the kind, so "reward" also matches "reward
        // aft-admob-reward".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdsStandIn"))
            if (item.msg.startsWith("load " + kind)) out.add(item.msg);
        return out;
    }

    @Test
    public void answersMinusOneBeforeAnAdapter() throws Exception {
        // With no instance every entry point answers -1; after start the adapter exists and the
        // same call answers 0.
        AdsAPI.instance = null;
        for (int answer : new int[] {AdsAPI.nativeSetGender(1), AdsAPI.nativeSetAgeRange(20), AdsAPI.nativeSetBirthday(0),
                AdsAPI.nativeVideoRewardReady(0), AdsAPI.nativeInterstialReady(0), AdsAPI.nativeShowVideoReward(0),
                AdsAPI.nativeShowInterstitial(0), AdsAPI.nativeSetBannerStatus(1, 0)})
            assertEquals(-1, answer);
        start();
        assertEquals(0, AdsAPI.nativeSetGender(1));
    }

    @Test
    public void interstitialLoadsOnceShowsPausesAndResumes() throws Exception {
        start();
        idle();
        // The first query starts a load and answers 0. A second query before idling also answers
        // 0, and the count below shows that it started no second load.
        assertEquals(0, AdsAPI.nativeInterstialReady(0));
        assertEquals(0, AdsAPI.nativeInterstialReady(0));
        idle();
        assertEquals(1, loads("interstitial").size());
        assertTrue(loads("interstitial").get(0).startsWith("load interstitial aft-admob-interstitial "));
        assertEquals(1, AdsAPI.nativeInterstialReady(0));

        // Only engine calls after this index are checked, so the calls made while starting the app
        // don't count.
        int n = Engine.calls().size();
        assertEquals(0, AdsAPI.nativeShowInterstitial(0));
        idle();
        List<String> calls = Engine.calls().subList(n, Engine.calls().size());
        int pause = calls.indexOf("native_onPause()");
        // Showing pauses the engine, and a resume must come later in the list than that pause.
        assertTrue(pause >= 0 && calls.subList(pause, calls.size()).contains("native_onResume()"));
        // A shown ad is spent: the next query answers 0 and starts a second load.
        assertEquals(0, AdsAPI.nativeInterstialReady(0));
        idle();
        assertEquals(2, loads("interstitial").size());
        assertEquals(1, AdsAPI.nativeInterstialReady(0));
    }

    @Test
    public void rewardedVideoRewardsTheEngineAndResumes() throws Exception {
        start();
        idle();
        assertEquals(0, AdsAPI.nativeVideoRewardReady(0));
        assertEquals(0, AdsAPI.nativeVideoRewardReady(0));
        idle();
        assertEquals(1, loads("reward aft-admob-reward").size());
        assertEquals(1, AdsAPI.nativeVideoRewardReady(0));

        int n = Engine.calls().size();
        assertEquals(0, AdsAPI.nativeShowVideoReward(0));
        idle();
        List<String> calls = Engine.calls().subList(n, Engine.calls().size());
        // The reward reaches the engine as this queue callback, and a resume must come after it.
        int reward = calls.indexOf("native_onIabQueueCallback(1, 7, aft-admob-reward)");
        assertTrue(reward >= 0 && calls.subList(reward, calls.size()).contains("native_onResume()"));
        // The shown video is spent, so readiness drops back to 0.
        assertEquals(0, AdsAPI.nativeVideoRewardReady(0));
    }

    /**
     * Looks through the content view's children for a RelativeLayout whose first child is an
     * AdView, and returns the last such AdView, or null.
     */
    static AdView banner(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        AdView found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof RelativeLayout && ((RelativeLayout) v).getChildCount() > 0
                    && ((RelativeLayout) v).getChildAt(0) instanceof AdView)
                found = (AdView) ((RelativeLayout) v).getChildAt(0);
        }
        return found;
    }

    @Test
    public void bannerShowsHidesAndIsRebuilt() throws Exception {
        ActivityController<AftActivity> app = start();
        AftActivity activity = app.get();
        // A change in visibility alone must not pause the engine.
        activity.onBannerVisibilityChanged(true);
        assertFalse(Engine.calls().contains("native_onPause()"));
        // Status 1 shows the banner; further down, 0 makes its container GONE and 2 makes it
        // VISIBLE again.
        assertEquals(0, AdsAPI.nativeSetBannerStatus(1, 0));
        idle();
        AdView first = banner(activity);
        RelativeLayout container = (RelativeLayout) first.getParent();
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, container.getGravity());
        assertTrue(loads("banner aft-admob-banner").size() > 0);

        AdsAPI.nativeSetBannerStatus(0, 0);
        idle();
        assertEquals(View.GONE, container.getVisibility());
        AdsAPI.nativeSetBannerStatus(2, 0);
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());

        // Pausing detaches both the banner and its container, and resuming builds a new AdView.
        app.pause();
        assertNull(first.getParent());
        assertNull(container.getParent());
        app.resume();
        AdView second = banner(activity);
        assertNotSame(first, second);
        // A configuration change also detaches the current banner.
        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertNull(second.getParent());

        // A banner hidden before a pause is not rebuilt on resume; setting status 1 afterwards
        // builds one again.
        AdsAPI.nativeSetBannerStatus(0, 0);
        idle();
        app.pause().resume();
        assertNull(banner(activity));
        AdsAPI.nativeSetBannerStatus(1, 0);
        idle();
        assertEquals(View.VISIBLE, ((View) banner(activity).getParent()).getVisibility());
    }

    @Test
    public void targetingFeedsTheNextRequest() throws Exception {
        Context ctx = start().get();
        // Checks that the resource id points at the entry of that name before its value is read.
        assertEquals("admob_designed_for_families", ctx.getResources().getResourceEntryName(AdsResources.BoolIds.admob_designed_for_families));
        boolean families = ctx.getResources().getBoolean(AdsResources.BoolIds.admob_designed_for_families);

        // Gender and birthday set before a request appear in the load line; 86400000 ms is one day
        // after the epoch.
        AdsAPI.nativeSetGender(2);
        AdsAPI.nativeSetBirthday(86400000L);
        AdsAPI.nativeInterstialReady(0);
        idle();
        // extras names the adapter's families key only when the families resource is true, and is
        // empty otherwise.
        assertTrue(loads("interstitial").get(0).endsWith(" gender=2 birthday=86400000 location=false families=" + families
                + " extras=" + (families ? "AdMobAdapter[is_designed_for_families]" : "")));

        // An age range of 30 replaces the birthday with a time about 30 years before now, which
        // the assertion accepts within 60000 ms.
        AdsAPI.nativeSetAgeRange(30);
        AdsAPI.nativeVideoRewardReady(0);
        idle();
        Matcher m = Pattern.compile("birthday=(\\d+)").matcher(loads("reward").get(0));
        assertTrue(m.find());
        Calendar thirtyYearsAgo = Calendar.getInstance();
        thirtyYearsAgo.add(Calendar.YEAR, -30);
        assertEquals(thirtyYearsAgo.getTimeInMillis(), Long.parseLong(m.group(1)), 60000);
    }

    @Test
    public void noAdWithoutPlayServicesOrNetwork() throws Exception {
        // Engine.start skips the Play services package, so no banner exists and the ready query
        // loads nothing.
        assertNull(banner(Engine.start().get())); // no Google Play services
        AdsAPI.nativeInterstialReady(0);
        idle();
        Context ctx = start().get();
        // With no active network the reward query loads nothing either, so neither kind appears in
        // the log.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AdsAPI.nativeVideoRewardReady(0);
        idle();
        assertTrue(loads("interstitial").isEmpty() && loads("reward").isEmpty());
    }
}
