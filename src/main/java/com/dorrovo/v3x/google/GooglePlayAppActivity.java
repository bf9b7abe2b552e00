package com.dorrovo.v3x.google;

import com.dorrovo.v3x.AppActivity;

/**
 * The Google Play flavour of the activity.
 */
public abstract class GooglePlayAppActivity extends AppActivity {

	@Override
	public int getStoreType() {
		return 1;
	}
}
