// Stand-in for the Facebook SDK's login manager: not the real SDK. The login
// opens a sign-in screen for result; when it comes back OK the user is signed in locally with a
// new token holding the permissions granted so far and the ones asked for.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private AccessToken current;
	private final Set<String> asked = new HashSet<>();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
		callbackManager.register(CallbackManager.LOGIN, (resultCode, data) ->
				CallbackManager.tell(callback, resultCode, data, this::grant));
	}

	/** Asks for read permissions. */
	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// Neither path makes the SDK's check against mixing read and publish permissions, which
		// throws a FacebookException there.
		login(activity, permissions);
	}

	/** Asks for publish permissions. */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		login(activity, permissions);
	}

	public synchronized void logOut() {
		AccessToken old = current;
		current = null;
		AccessTokenTracker.changed(old, null);
	}

	private synchronized void login(Activity activity, Collection<String> permissions) {
		asked.clear();
		asked.addAll(permissions);
		activity.startActivityForResult(new Intent("com.facebook.login.LOGIN")
				.putStringArrayListExtra("permissions", new ArrayList<>(permissions)), CallbackManager.LOGIN);
	}

	private synchronized LoginResult grant() {
		Set<String> granted = new HashSet<>(asked);
		if (current != null && !current.isExpired())
			granted.addAll(current.getPermissions());
		AccessToken old = current;
		// The token is a random string made locally with a fixed 60-day expiry, while the SDK
		// takes both from the login screen's result.
		current = new AccessToken(UUID.randomUUID().toString().replace("-", ""),
				new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60)), granted);
		AccessTokenTracker.changed(old, current);
		return new LoginResult();
	}
}
