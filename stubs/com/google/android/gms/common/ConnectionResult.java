// Stand-in for Play services' ConnectionResult (not the real library): why a client failed to
// connect, and the sign-in screen that resolves it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;

	private final int errorCode;
	private final Intent resolution;
	private final GoogleApiClient client;

	public ConnectionResult(int errorCode, Intent resolution, GoogleApiClient client) {
		this.errorCode = errorCode;
		this.resolution = resolution;
		this.client = client;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean hasResolution() {
		return resolution != null;
	}

	/** Opens the sign-in screen; the client's next connect() takes its answer. */
	public void startResolutionForResult(Activity activity, int requestCode) {
		// Also tells the client that a sign-in screen is open, a step the real library does not
		// take.
		client.onResolutionStarted();
		activity.startActivityForResult(resolution, requestCode);
	}
}
