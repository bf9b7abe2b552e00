/*
 * Answers device and analytics queries through static methods: remote config values, event
 * tracking, connection type, OS, language and country. A tracked event has its JSON parameter
 * string flattened into a string map and is then passed to the abstract trackEvent of
 * AppActivity.instance.analyticsAPI. Every method except the OS, language and country queries
 * reads AppActivity.instance, so it must be set before those calls.
 */
package com.dorrovo.v3x;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnalyticsAPI implements android.app.Application.ActivityLifecycleCallbacks {
    public enum Mode {Immediate, Start, End}

    static String TAG = "AnalyticsAPI";

    /**
     * Captured once when the class is initialized, not re-read on each access.
     */
    public static String serial = android.os.Build.SERIAL;

    public static String nativeGetRemoteConfig(String key)
    {
        String result = AppActivity.instance.getRemoteConfig(key);
        // A null config value becomes an empty string, so this method never returns null.
        return (result == null) ? "" : result;
    }

    public static void nativeTrackEvent(String key, String param, int mode)
    {
        if (key != null ) Logger.v(TAG, key);
        if (param != null) Logger.v(TAG, param);

        // With no analytics implementation attached, the event is only logged and then dropped.
        if (AppActivity.instance.analyticsAPI != null)
        {
            HashMap<String, String> em = new HashMap<String, String>();

            if ((param != null) && (param.length() > 0))
            {
                try
                {
                    JSONObject rootObject = new JSONObject(param);
                    Iterator<?> iterator = rootObject.keys();
                    while( iterator.hasNext() )
                    {
                        String key2 = iterator.next().toString();
                        // Each top-level key is copied with its value read through getString. On a
                        // JSONException the error is logged, and whatever was copied before it is
                        // still tracked, possibly an empty map.
                        em.put(key2, rootObject.getString(key2));
                    }
                }
                catch(JSONException ex)
                {
                    Logger.logException(ex);
                }
            }

            // The int mode maps 1 to Start, 2 to End and any other value, such as 0 or 7, to
            // Immediate.
            AppActivity.instance.analyticsAPI.trackEvent(key, em, (mode == 1) ? Mode.Start : (mode == 2) ? Mode.End : Mode.Immediate);
        }
    }

    public static String nativeGetConnectionType()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)AppActivity.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns "Unknown" when there is no active network, otherwise the active network's type
        // name.
        return (connectivityManager.getActiveNetworkInfo() == null) ? "Unknown" : connectivityManager.getActiveNetworkInfo().getTypeName();
    }

    public static String nativeGetOperatingSystem()
    {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }

    public static String nativeGetLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String nativeGetCountry()
    {
        return Locale.getDefault().getCountry();
    }

    public static native void nativeSetPushImpact(int appForeground);

    abstract public void trackEvent(String name, HashMap<String, String> params, Mode mode);

}
