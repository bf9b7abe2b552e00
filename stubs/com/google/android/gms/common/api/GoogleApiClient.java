// Stand-in for Play services' GoogleApiClient (not the real library): a local client for the one
// local player of the device. Connecting fails with SIGN_IN_REQUIRED until the player has signed
// in once through the sign-in screen; the sign-in is kept in the app's preferences.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.UUID;

public class GoogleApiClient {
	public static final String ACTION_SIGN_IN = "com.google.android.gms.common.api.SIGN_IN";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failedListener;
	private boolean connecting, resolving;
	private String playerId;

	public GoogleApiClient(Context context, ConnectionCallbacks callbacks,
			OnConnectionFailedListener failedListener) {
		this.context = context;
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/** Answers on the main thread through the callbacks. */
	public void connect() {
		if (playerId != null || connecting)
			return;
		connecting = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!connecting)
					return;
				connecting = false;
				SharedPreferences prefs = context.getSharedPreferences("games", Context.MODE_PRIVATE);
				// Any connect() after the sign-in screen opened signs the player in, whatever the
				// screen returned; with the real library the player must complete sign-in.
				if (resolving && !prefs.contains("player"))
					prefs.edit().putString("player", UUID.randomUUID().toString().replace("-", "")).apply();
				resolving = false;
				playerId = prefs.getString("player", null);
				if (playerId != null)
					callbacks.onConnected(null);
				else
					failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
							new Intent(ACTION_SIGN_IN), GoogleApiClient.this));
			}
		});
	}

	/** Also drops a sign-in screen whose answer was not taken. */
	public void disconnect() {
		connecting = resolving = false;
		playerId = null;
	}

	/** Whether the client is connected. */
	public boolean isConnected() {
		return playerId != null;
	}

	public boolean isConnecting() {
		return connecting;
	}

	/** The signed-in player; for the stand-in games classes. */
	public String getPlayerId() {
		if (playerId == null)
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		return playerId;
	}

	/** The sign-in screen was opened: the next connect() is its positive answer. */
	public void onResolutionStarted() {
		resolving = true;
	}
}
