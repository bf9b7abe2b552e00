// Stand-in for the Facebook SDK's callback manager: not the real SDK. Login and dialog screens
// return through the activity's onActivityResult; this hands each result to the handler
// registered for its request code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This is a class with register and tell, while the SDK's CallbackManager is an interface offering
 * only onActivityResult, with callbacks registered through each feature.
 */
public class CallbackManager {
	public static final int LOGIN = 6401, SHARE = 6402, APP_INVITE = 6403;

	public interface Handler {
		void onResult(int resultCode, Intent data);
	}

	private final Map<Integer, Handler> handlers = new HashMap<>();

	public void register(int requestCode, Handler handler) {
		handlers.put(requestCode, handler);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Handler h = handlers.get(requestCode);
		if (h != null)
			h.onResult(resultCode, data);
		return h != null;
	}

	/** A screen's outcome: an "error" extra is an error, else OK is success and anything else a cancel. */
	public static <T> void tell(FacebookCallback<T> callback, int resultCode, Intent data, Supplier<T> success) {
		String error = (data == null) ? null : data.getStringExtra("error");
		if (error != null)
			callback.onError(new FacebookException(error));
		else if (resultCode == Activity.RESULT_OK)
			callback.onSuccess(success.get());
		else
			callback.onCancel();
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
