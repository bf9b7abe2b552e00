// Stand-in for Play services' Status (not the real library): the status code of a result.
package com.google.android.gms.common.api;

public class Status {
	private final int code;

	public Status(int code) {
		this.code = code;
	}

	public int getStatusCode() {
		return code;
	}

	/** Whether the call succeeded. */
	public boolean isSuccess() {
		// Only 0 counts here; the real isSuccess also accepts negative codes.
		return code == 0;
	}
}
