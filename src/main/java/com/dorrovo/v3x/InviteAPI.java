/*
 * Static bridge between native code and one registered InviteAPI implementation. addAdapter stores
 * the activity and adapter in static fields, and it must run before nativeAppInviteStart, which
 * otherwise only logs a failure. nativeAppInviteStart reads a JSON invite, unescapes its text
 * fields and passes them to the adapter's sendInvite. Implementations report received and
 * completed invitations through the two static callbacks, which log and forward them to the native
 * side.
 */
package com.dorrovo.v3x;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public abstract class InviteAPI {
	
	/**
	 * Set only by addAdapter and passed to the adapter on each sendInvite.
	 */
	static Activity activity;
	public static InviteAPI adapter;
	
	static public void onReceivedInvitation(String invitationId, String deepLink) {
        Logger.d("InviteAPI", "onReceivedInvitation");
        Logger.d("InviteAPI", "| " + invitationId);
        Logger.d("InviteAPI", "| " + deepLink);
        
        nativeAppInviteReceived(invitationId, deepLink);
	}

	static public void onCompletedInvitation(String invitationIds) {
        Logger.d("InviteAPI", "onCompletedInvitation");
        Logger.d("InviteAPI", "| " + invitationIds);
        
        nativeAppInviteSent(invitationIds);
	}

    /**
     * Turns Java escape sequences into characters, for example the two characters backslash-n into
     * a newline.
     */
    private static String convertString(final String s) {
        return org.apache.commons.lang3.StringEscapeUtils.unescapeJava(s);
    }
    
	static public void nativeAppInviteStart(String json) {
        
		if(adapter == null)
            Logger.e("InviteAPI", "nativeAppInviteInvitation: FAILED");
        else {
            Logger.d("InviteAPI", "nativeAppInviteInvitation");
            Logger.d("InviteAPI", json);
            
			// A missing key makes getString throw. The catch prints the trace and no invite is
			// sent.
			try {
				// Expected keys: title, body, link, image, action
				JSONObject invite = new JSONObject(json);
				String title;
				String message;
				String link;
				String image;
				String action;
				
				title = convertString(invite.getString("title"));
				message = convertString(invite.getString("body"));
				// The link is passed on as-is, while the other four fields are unescaped.
				link = invite.getString("link");
				image = convertString(invite.getString("image"));
				action = convertString(invite.getString("action"));
				
				// The body goes in before the title, matching the parameter order of sendInvite.
				adapter.sendInvite(activity, message, title, link, image, action);
				
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * Replaces any earlier activity and adapter; the returned adapter is the one just stored.
	 */
	static public InviteAPI addAdapter(Activity activity, InviteAPI adapter) {
		InviteAPI.activity = activity;
		InviteAPI.adapter = adapter;
		return InviteAPI.adapter;
	}
	
	public abstract void sendInvite(Activity activity, String message,
		String title, String link, String image, String action);	
	
	public abstract void onActivityResult(int requestCode, int resultCode,
		Intent data);
	
	/**
	 * Implemented on the native side and called from the two callbacks above.
	 */
	public static native void nativeAppInviteReceived(String invitationId, String deepLink);
	public static native void nativeAppInviteSent(String recipients);
}
