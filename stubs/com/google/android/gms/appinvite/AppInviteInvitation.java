// Stand-in for Google Play services' app invites: not the real library. It builds the intent of the
// invitation screen and reads the ids of the invitations sent from the screen's result.
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {
	/** The result extra holding the ids of the invitations sent. */
	private static final String IDS = "invitation_ids";

	/** The ids of the invitations sent; none unless the screen returned OK. */
	public static String[] getInvitationIds(int resultCode, Intent result) {
		String[] ids = (resultCode == Activity.RESULT_OK && result != null) ? result.getStringArrayExtra(IDS) : null;
		return (ids == null) ? new String[0] : ids;
	}

	public static final class IntentBuilder {
		private final Intent intent = new Intent("com.google.android.gms.appinvite.INVITE");

		public IntentBuilder(CharSequence title) {
			intent.putExtra("title", title);
		}

		public IntentBuilder setMessage(CharSequence message) {
			intent.putExtra("message", message);
			return this;
		}

		public IntentBuilder setDeepLink(Uri link) {
			intent.putExtra("deepLink", link);
			return this;
		}

		public IntentBuilder setCustomImage(Uri image) {
			intent.putExtra("customImage", image);
			return this;
		}

		public IntentBuilder setCallToActionText(CharSequence text) {
			intent.putExtra("callToActionText", text);
			return this;
		}

		public Intent build() {
			return new Intent(intent);
		}
	}
}
