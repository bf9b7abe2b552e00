/*
 * Builds the invitation intent from the game's message, title, deep link, image and call-to-action
 * text, and opens it for a result under REQUEST_INVITE. Screen results and incoming intents become
 * the InviteAPI callbacks.
 */
package com.dorrovo.v3x.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dorrovo.v3x.InviteAPI;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;

/**
 * Sends app invites through the invitation screen of Google Play services; the ids of the
 * invitations sent reach the engine when the screen returns, and so does an invitation that the app
 * is opened with.
 */
public class GoogleInviteAPI extends InviteAPI {

	public static final int REQUEST_INVITE = 9101;

	@Override
	public void sendInvite(final Activity activity, String message, String title, String link, String image,
			String action) {
		final Intent intent = new AppInviteInvitation.IntentBuilder(title)
				.setMessage(message)
				.setDeepLink(Uri.parse(link))
				.setCustomImage(Uri.parse(image))
				.setCallToActionText(action)
				.build();
		// The intent is built on the caller's thread, but the screen is started on the UI thread,
		// so sendInvite can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.startActivityForResult(intent, REQUEST_INVITE);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed screens give no callback; the ids are joined with commas, as in
		// "id1,id2".
		if (requestCode == REQUEST_INVITE && resultCode == Activity.RESULT_OK)
			onCompletedInvitation(TextUtils.join(",", AppInviteInvitation.getInvitationIds(resultCode, data)));
	}

	/**
	 * An intent that carries a received invitation hands its id and deep link to the engine.
	 */
	public void onIntent(Intent intent) {
		// Intents without a referral, such as a plain launch, are ignored.
		if (AppInviteReferral.hasReferral(intent))
			onReceivedInvitation(AppInviteReferral.getInvitationId(intent), AppInviteReferral.getDeepLink(intent));
	}
}
