/*
 * Checks the analytics bridge that the engine calls. Events reach Flurry with their parameters as
 * strings, and mode numbers map to AnalyticsAPI.Mode. Remote config and device queries answer, and
 * the tracker is built only once. Results are read from Robolectric's log under the tags given to
 * logs, or captured by a recording FlurryAnalytics subclass put into the activity.
 */
package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.dorrovo.aft.rlxApplication;
import com.dorrovo.v3x.analytics.FlurryAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAPITest {

    /**
     * Collects only the message text of each log entry under the tag, in logged order.
     */
    static List<String> logs(String tag) {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            lines.add(item.msg);
        return lines;
    }

    @Test
    public void eventsReachFlurryWithStringParamsAndSessionsFollowTheActivity() throws Exception {
        ActivityController<AftActivity> app = Engine.start();
        // The number 3 in the JSON must come through as a string, alongside coins "5".
        AnalyticsAPI.nativeTrackEvent("level_end", "{\"level\":3,\"coins\":\"5\"}", 0);
        // Malformed JSON still logs the event, with an empty parameter map.
        AnalyticsAPI.nativeTrackEvent("bad", "{\"a\":\"1\",", 1);
        // The session starts during setup and ends on pause and stop, so these lines bracket the
        // events in the log.
        app.pause().stop();
        assertEquals(Arrays.asList("init AFT0FLURRY0KEY", "start session", "event level_end {coins=5, level=3}",
                "event bad {}", "end session"), logs("FlurryStandIn"));
    }

    @Test
    public void modeMapsOneToStartTwoToEndElseImmediate() throws Exception {
        AftActivity activity = Engine.start().get();
        final List<AnalyticsAPI.Mode> modes = new ArrayList<AnalyticsAPI.Mode>();
        // Replacing the activity's analyticsAPI with a recording subclass captures the mode that
        // each native call resolves to.
        activity.analyticsAPI = new FlurryAnalytics(activity) {
            @Override
            public void trackEvent(String name, HashMap<String, String> params, Mode mode) {
                modes.add(mode);
            }
        };
        // The numbers 0, 1 and 2 give Immediate, Start and End, in that order.
        for (int mode : new int[] {0, 1, 2})
            AnalyticsAPI.nativeTrackEvent("e", "", mode);
        assertEquals(Arrays.asList(AnalyticsAPI.Mode.Immediate, AnalyticsAPI.Mode.Start,
                AnalyticsAPI.Mode.End), modes);
    }

    @Test
    public void remoteConfigAnswersTheConfiguredValueOrEmpty() throws Exception {
        Engine.start();
        // daily_bonus must be configured as "100"; an unknown key gives an empty string, not null.
        assertEquals("100", AnalyticsAPI.nativeGetRemoteConfig("daily_bonus"));
        assertEquals("", AnalyticsAPI.nativeGetRemoteConfig("missing"));
    }

    @Test
    public void deviceInfo() throws Exception {
        AftActivity activity = Engine.start().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the answer is "Unknown".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Unknown", AnalyticsAPI.nativeGetConnectionType());
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The type name is set directly on the NetworkInfo so getTypeName reports "WIFI", which is
        // passed through unchanged.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(cm).setActiveNetworkInfo(wifi);
        assertEquals("WIFI", AnalyticsAPI.nativeGetConnectionType());
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, AnalyticsAPI.nativeGetOperatingSystem());
        // Locale.setDefault changes the JVM default, which language and country follow: Canadian
        // French gives "fr" and "CA".
        Locale.setDefault(Locale.CANADA_FRENCH);
        assertEquals("fr", AnalyticsAPI.nativeGetLanguage());
        assertEquals("CA", AnalyticsAPI.nativeGetCountry());
    }

    @Test
    public void trackerIsMadeOnceForTheUaId() throws Exception {
        rlxApplication application = (rlxApplication) Engine.start().get().getApplication();
        Tracker tracker = application.getTracker();
        // The second call returns the same instance, and the log shows a single creation, for the
        // UA id.
        assertSame(tracker, application.getTracker());
        assertEquals(Arrays.asList("tracker UA-0000000-1"), logs("AnalyticsStandIn"));
    }
}
