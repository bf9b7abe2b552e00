/*
 * Application class holding a lazily created analytics tracker, the loader for the native library,
 * and a static flag raised once the GL surface exists.
 */
package com.dorrovo.aft;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.dorrovo.v3x.AppActivity;

public class rlxApplication extends Application {

	private  Tracker analyticsTracker;
    /**
     * Only setValid writes it, and only with true.
     */
    static boolean valid;
    /**
     * Synchronized so concurrent callers share one tracker; the tracker id is read through
     * AppActivity.instance, so the activity must be set first.
     */
    public synchronized Tracker getTracker(){
        if (analyticsTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analyticsTracker = analytics.newTracker(AppActivity.instance.getString(R.string.ua_id));
        }
        return analyticsTracker;
    }

    public static void LoadModule()
    {
        // Loads libAft.so, which holds the native methods the activities and this class call.
        System.loadLibrary("Aft");
    }

    public static boolean isValid() {
        return valid;
    }

    public static void setValid() {
        valid = true;
    }
    /**
     * Implemented in the native library and called from the renderer on each surface size change.
     */
    public static native void  onSurfaceChanged(int width, int height, int rotation, int densityDpi);
}
