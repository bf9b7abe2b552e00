// Stand-in for Play services' PendingResult (not the real library): the stand-in services answer
// at once, so the result is already there; callbacks run on the main thread, as the real ones do.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/** Waits for the result. */
	public R await() {
		// Returns at once, even on the main thread, where the real await throws.
		return result;
	}

	public void setResultCallback(final ResultCallback<R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
