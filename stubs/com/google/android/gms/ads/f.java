// Stand-in for the mobile ads SDK's interstitial (a plain stand-in, no network): a load succeeds, a show opens then closes.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class f {
	private String unitId;
	private a_2 listener;
	private boolean loaded;

	public f(Context context) {
	}

	public void a(String id) {
		unitId = id;
	}

	public void a(a_2 l) {
		listener = l;
	}

	public void a(c request) {
		request.load("interstitial", unitId, new a_2() {
			@Override
			public void onAdLoaded() {
				loaded = true;
				listener.onAdLoaded();
			}
		});
	}

	/** Shows the loaded ad: it opens, and closes on the main thread; without a loaded ad nothing shows. */
	public void a() {
		if (!loaded) {
			Log.w("AdsStandIn", "interstitial not loaded");
			return;
		}
		loaded = false;
		listener.onAdOpened();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onAdClosed();
			}
		});
	}
}
