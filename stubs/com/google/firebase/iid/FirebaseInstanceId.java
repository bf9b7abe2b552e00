// Stand-in for the push service's instance id: the token is made on the device.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static FirebaseInstanceId instance;
	/**
	 * A random local UUID, not a server-issued token.
	 */
	private final String token = UUID.randomUUID().toString();

	/** The instance of this app. */
	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId();
		return instance;
	}

	/** The push token of this instance. */
	public String getToken() {
		return token;
	}
}
