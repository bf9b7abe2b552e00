// Stand-in for Play services' GooglePlayServicesUtil (not the real library).
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	/** As GoogleApiAvailability: SUCCESS (0) when the services package is installed, else 1. */
	public static int isGooglePlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
	}
}
