// Stand-in for the push service's message: a sender and its data.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
	private final String from;
	private final Map<String, String> data;

	/**
	 * Public here; the library uses RemoteMessage.Builder instead.
	 */
	public RemoteMessage(String from, Map<String, String> data) {
		this.from = from;
		this.data = data;
	}

	/** The sender. */
	public String getFrom() {
		return from;
	}

	/** The data of the message. */
	public Map<String, String> getData() {
		return data;
	}
}
