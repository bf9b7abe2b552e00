/*
 * Abstract base for social-platform adapters, plus static entry points that native code calls.
 * Each native method gets an adapter from AppActivity.instance.getSocialAPI and forwards to it.
 * The sign-in, logout and status queries pass their platform argument through, while the invite,
 * share and permission calls always ask for platform 1. When no adapter is returned, each method
 * falls back to a neutral value: 0, an empty string or false. The class also declares
 * ActivityLifecycleCallbacks, so concrete subclasses supply those lifecycle methods.
 */
package com.dorrovo.v3x;

import android.app.Application;
import android.content.Intent;

public abstract class SocialAPI implements Application.ActivityLifecycleCallbacks {

	/**
	 * Sign-in states that getSignInStatus reports: pending, signed in, and signed out (also after
	 * a cancel or a failure).
	 */
	public static int statusPending = 0;
	public static int statusSignedIn  = 200;
	public static int statusSignedOut  = 400;
	
	// - - - - - - - - - - - - - - - - - - - - - - -
	// native functions

	public static int nativeSignIn(int platform, int immediate, String permissions) {
		
		// Returns 0 in every case; the boolean from signIn is not passed back to the caller.
		int result = 0;
		SocialAPI adapter = AppActivity.instance.getSocialAPI(platform);
		
		if (adapter != null) {
			// Any nonzero immediate value counts as true.
			adapter.signIn(immediate != 0, permissions);
		} else {
			Logger.v("SocialAPI", "No Social API enabled");
		}
		
		return result;
	}

	public static void nativeLogout(int platform) {
		
		SocialAPI adapter = AppActivity.instance.getSocialAPI(platform);
		if (adapter != null) {
			adapter.logout();
		}
	}

    public static void nativePresentAppInvite(String data) {
		
		// Platform 1 is fixed here and in the other present, permission and hasPermission calls
		// below.
		SocialAPI adapter = AppActivity.instance.getSocialAPI(1);
		if (adapter != null) {
			adapter.presentAppInvite(data);
		}
		
    }

    public static void nativePresentShareLink(String data) {
		
		SocialAPI adapter = AppActivity.instance.getSocialAPI(1);
		if (adapter != null) {
			adapter.presentShareLink(data);
		}
		
    }

    public static void nativePresentSharePhoto(String data) {
		
		SocialAPI adapter = AppActivity.instance.getSocialAPI(1);
		if (adapter != null) {
			adapter.presentSharePhoto(data);
		}
		
    }

    public static int nativeRequestNewPublishPermissions(String permissions) {
		
		SocialAPI adapter = AppActivity.instance.getSocialAPI(1);
		// Gives 1 only when an adapter exists and its request returns true, and 0 otherwise.
		int result = 1;
		if (adapter != null) {
			if(adapter.requestPublishPermissions(permissions) == false) {
				result = 0;
			}
		} else {
			result = 0;
		}
		
		return result;
    }

    public static int nativeRequestNewReadPermissions(String permissions) {
		
		SocialAPI adapter = AppActivity.instance.getSocialAPI(1);
		int result = 1;
		if (adapter != null) {
			if(adapter.requestReadPermissions(permissions) == false) {
				result = 0;
			}
		} else {
			result = 0;
		}
		
		return result;
    }

    public static boolean nativeHasPermission(String permission) {
		
		SocialAPI adapter = AppActivity.instance.getSocialAPI(1);
		boolean result = false;
		if (adapter != null) {
			result = adapter.hasPermission(permission);
		}
		return result;
    }

   // - - - - - - - - - - - - - - - - - - - - - - -	
	// Derived functions
	
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract boolean signIn(boolean immediate, String permissions) ;
	public abstract boolean logout();
    /**
     * The int results of the present methods are discarded by the native wrappers above.
     */
    public abstract int presentAppInvite(String data);
    public abstract int presentShareLink(String data);
    public abstract int presentSharePhoto(String data);
    public abstract boolean requestReadPermissions(String permissions);
    public abstract boolean requestPublishPermissions(String permissions);
	public abstract boolean hasPermission(String permission);

	/**
	 * With no adapter this returns 0, the same value as statusPending, so a missing adapter looks
	 * like a pending sign-in.
	 */
	public static int nativeGetSignInStatus(int platform) {
		
		SocialAPI adapter = AppActivity.instance.getSocialAPI(platform);
		
		// query connected state
		return adapter != null ? adapter.getSignInStatus() : 0;
	}

	public abstract int  getSignInStatus();
    /**
     * An empty string stands for both no adapter and whatever the adapter returns for no token.
     */
    public static String nativeGetAccessToken(int platform) {
	
		SocialAPI adapter = AppActivity.instance.getSocialAPI(platform);
		
		// query access token
		return adapter != null ? adapter.getAccessToken() : "";
	}

	public abstract String getAccessToken();
    /**
     * The long is turned into decimal text, for example 3600 becomes "3600". The result is "" when
     * there is no adapter.
     */
    public static String nativeGetExpirationDate(int platform) {
	
		SocialAPI adapter = AppActivity.instance.getSocialAPI(platform);
		
		// query expiration date
		return adapter != null ? adapter.getExpirationDate() + "" : "";
	}

	public abstract long getExpirationDate();
    /**
     * Returns 0 when there is no adapter; otherwise it returns the adapter's own status code.
     */
    public static int nativeGetDialogStatus(int platform) {
	
		SocialAPI adapter = AppActivity.instance.getSocialAPI(platform);
		
		// query dialog status
		return adapter != null ? adapter.getDialogStatus() : 0;
	}

	public abstract int getDialogStatus();
    public static String nativeGetDialogResult(int platform) {
	
		SocialAPI adapter = AppActivity.instance.getSocialAPI(platform);
		
		// query dialog result
		return adapter != null ? adapter.getDialogResult() : "";
	}

	public abstract String getDialogResult();
}
