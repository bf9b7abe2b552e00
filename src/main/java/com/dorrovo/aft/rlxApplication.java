package com.dorrovo.aft;

import android.app.Application;

import com.google.android.gms.a.c;
import com.google.android.gms.a.e;
import com.dorrovo.v3x.AppActivity;

public class rlxApplication extends Application {

	private  e analyticsTracker;
    /**
     * Set once from onSurfaceCreated and never cleared in this class.
     */
    static boolean valid;
    /**
     * The tracker is created lazily, once, under the lock; AppActivity.instance must already be
     * set.
     */
    public synchronized e getTracker(){
        if (analyticsTracker == null) {
            c analytics = c.a(this);
            analyticsTracker = analytics.a(AppActivity.instance.getString(R.string.ua_id));
        }
        return analyticsTracker;
    }

    public static void LoadModule()
    {
        System.loadLibrary("Aft");
    }

    public static boolean isValid() {
        return valid;
    }

    public static void setValid() {
        valid = true;
    }
    public static native void  onSurfaceChanged(int width, int height, int rotation, int densityDpi);
}
