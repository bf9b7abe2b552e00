// Stand-in for the Facebook SDK's entry point: not the real SDK; it keeps the context it is started with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
	private static Context context;

	public static synchronized void sdkInitialize(Context c) {
		// Only the context is kept, while the SDK also reads its app id.
		context = c.getApplicationContext();
	}

	/** True once sdkInitialize has run; dialogs show only then. */
	public static synchronized boolean isInitialized() {
		return context != null;
	}
}
