// Stand-in for the Vungle ads SDK (a plain stand-in, no network): it keeps its app id.
package com.vungle.publisher;

import android.content.Context;

public final class VunglePub {
	private static final VunglePub instance = new VunglePub();
	String appId;

	public static VunglePub getInstance() {
		return instance;
	}

	public void init(Context context, String id) {
		appId = id;
	}
}
