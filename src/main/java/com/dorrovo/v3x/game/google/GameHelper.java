/*
 * Keeps Play Games sign-in on one GoogleApiClient across the activity's start and stop, and relays
 * connect, suspend and failure to the GooglePlayGamesAPI listener. onStart makes automatic
 * connects. When a failure opens the resolution screen, that screen's answer has to be passed in
 * through onActivityResult, which either reconnects or records a sign-in error.
 */
package com.dorrovo.v3x.game.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dorrovo.v3x.Logger;

/**
 * Signs the player in to Play Games over a GoogleApiClient and passes the client's connection
 * callbacks on to the game API. Only a user-initiated sign-in opens the sign-in screen.
 */
public class GameHelper implements
GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

    /** Request code of the sign-in screen. */
    static final int RC_RESOLVE = 9001;

    private final Activity activity;
    private final GooglePlayGamesAPI listener;
    private final GoogleApiClient apiClient;
    /**
     * True from beginUserInitiatedSignIn until the next onConnected or onConnectionFailed; only
     * while it is true can a failure open the resolution screen.
     */
    private boolean userInitiated;
    /**
     * True while the resolution screen is open. onStart and onStop leave the client alone
     * meanwhile, because the activity stops and restarts around that screen; onActivityResult
     * clears it.
     */
    private boolean resolving;
    /**
     * Set when the resolution screen is cancelled or when a user sign-in fails without a
     * resolution; cleared by a new user sign-in or by a connect.
     */
    private boolean signInError;

    public GameHelper(Activity activity, GooglePlayGamesAPI listener)
    {
        this.activity = activity;
        this.listener = listener;
        apiClient = new GoogleApiClient(activity, this, this);
    }

    public GoogleApiClient getApiClient()
    {
        return apiClient;
    }

    public void onStart()
    {
        if (!resolving) {
            apiClient.connect();
        }
    }

    public void onStop()
    {
        if (!resolving) {
            apiClient.disconnect();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != RC_RESOLVE) {
            return;
        }
        // Cleared first, so onStart and onStop go back to connecting and disconnecting normally.
        resolving = false;
        if (resultCode == Activity.RESULT_OK) {
            apiClient.connect();
        } else {
            Logger.w("GameHelper", "Sign-in screen result " + resultCode);
            signInError = true;
            apiClient.disconnect();
        }
    }

    public boolean isSignedIn()
    {
        return apiClient.isConnected();
    }

    public boolean isConnecting()
    {
        // Counts an open resolution screen as connecting, even though the client itself is idle.
        return resolving || apiClient.isConnecting();
    }

    public void beginUserInitiatedSignIn()
    {
        // Does nothing when already signed in or while the resolution screen is open, so repeated
        // taps don't stack connects.
        if (isSignedIn() || resolving) {
            return;
        }
        userInitiated = true;
        signInError = false;
        apiClient.connect();
    }

    public void signOut()
    {
        apiClient.disconnect();
    }

    public boolean hasSignInError()
    {
        return signInError;
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        userInitiated = false;
        signInError = false;
        listener.onConnected(connectionHint);
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        listener.onConnectionSuspended(cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        Logger.w("GameHelper", "Connection failed " + result.getErrorCode());
        if (userInitiated && result.hasResolution()) {
            // The sign-in screen answers through onActivityResult.
            resolving = true;
            result.startResolutionForResult(activity, RC_RESOLVE);
        } else {
            // An automatic failure sets this to false and clears any earlier error, while a user
            // sign-in with no resolution sets it to true.
            signInError = userInitiated;
        }
        // Reset on both branches, so the next automatic failure from onStart won't open the
        // screen.
        userInitiated = false;
        listener.onConnectionFailed(result);
    }
}
