// Stand-in for Google Play services' availability check (a plain stand-in): services count as available when
// their package is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance() {
		return instance;
	}

	/** SUCCESS (0) when available, 1 when the services package is missing. */
	public int isGooglePlayServicesAvailable(Context context) {
		try {
			// Checks installation only; the real check also reports outdated or disabled services.
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}
}
