// Stand-in for the mobile ads SDK's banner view (a plain stand-in, no network): an empty view.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	private String unitId;
	private AdListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String id) {
		unitId = id;
	}

	/** The stand-in's banner is empty at any size. */
	public void setAdSize(AdSize adSize) {
	}

	public void setAdListener(AdListener l) {
		listener = l;
	}

	/** Loads a banner. */
	public void loadAd(AdRequest request) {
		// Loads without the unit id and size checks the mobile ads SDK makes.
		request.load("banner", unitId, new AdListener() {
			@Override
			public void onAdLoaded() {
				if (listener != null)
					listener.onAdLoaded();
			}
		});
	}

	/** Resume: the stand-in runs nothing between loads, so there is nothing to resume. */
	public void resume() {
	}

	/** Pause: nothing to pause. */
	public void pause() {
	}

	/** Destroy: no event follows. */
	public void destroy() {
		listener = null;
	}
}
