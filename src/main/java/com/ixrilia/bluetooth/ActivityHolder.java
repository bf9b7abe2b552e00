/*
 * Keeps one activity in a static field for the whole process; the last setActivity call wins and
 * null can be stored.
 */
package com.ixrilia.bluetooth;

import android.app.Activity;

/**
 * Holds the activity that the library's user hands in.
 */
public final class ActivityHolder {

  private static Activity activity;

  public static void setActivity(Activity a) {
    activity = a;
  }

  public static Activity getActivity() {
    return activity;
  }
}
