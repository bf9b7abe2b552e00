// Stand-in for the Facebook SDK's token change listener: not the real SDK. Started trackers hear
// every change of the current token.
package com.facebook;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AccessTokenTracker {
	private static final Set<AccessTokenTracker> tracking = new LinkedHashSet<>();

	protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

	/** Starts tracking; starting twice tracks once. */
	public void startTracking() {
		synchronized (tracking) {
			tracking.add(this);
		}
	}

	/** Stops tracking. */
	public void stopTracking() {
		synchronized (tracking) {
			tracking.remove(this);
		}
	}

	/** Tells every started tracker that the current token changed. */
	public static void changed(AccessToken oldToken, AccessToken newToken) {
		AccessTokenTracker[] trackers;
		synchronized (tracking) {
			trackers = tracking.toArray(new AccessTokenTracker[0]);
		}
		for (AccessTokenTracker t : trackers)
			t.onCurrentAccessTokenChanged(oldToken, newToken);
	}
}
