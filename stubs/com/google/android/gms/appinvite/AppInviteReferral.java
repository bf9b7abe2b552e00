// Stand-in for Google Play services' invitation reader: not the real library. An intent that opens
// the app from a received invitation carries the invitation's id in the string extra
// "invitation_id" and its deep link in the string extra "deep_link".
package com.google.android.gms.appinvite;

import android.content.Intent;

public final class AppInviteReferral {
	private static final String ID = "invitation_id";
	private static final String DEEP_LINK = "deep_link";

	public static boolean hasReferral(Intent intent) {
		return intent != null && intent.getStringExtra(ID) != null;
	}

	public static String getInvitationId(Intent intent) {
		return intent.getStringExtra(ID);
	}

	public static String getDeepLink(Intent intent) {
		return intent.getStringExtra(DEEP_LINK);
	}
}
