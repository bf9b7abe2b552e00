// Stand-in for the Vungle ads SDK (a plain stand-in, no network): it shows no ads, so its setup has nothing to do.
package com.vungle.publisher;

import android.content.Context;

public final class VunglePub {
	private static final VunglePub instance = new VunglePub();

	public static VunglePub getInstance() {
		return instance;
	}

	/**
	 * Empty; the real SDK starts here.
	 */
	public void init(Context context, String id) {
	}
}
