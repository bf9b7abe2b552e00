// Stand-in for Play services' GooglePlayServicesUtil (not the real library).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** As b_2: SUCCESS (0) when the services package is installed, else 1. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return b_2.a().a(context);
	}
}
