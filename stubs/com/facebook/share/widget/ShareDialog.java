// Stand-in for the Facebook SDK's share dialog: not the real SDK. It opens a share screen for
// result; the outcome reaches the callback through the callback manager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
	public enum Mode {
		AUTOMATIC
	}

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	/**
	 * contentType is ignored, unlike the Facebook SDK, where the answer depends on the content
	 * type.
	 */
	public static boolean canShow(Class<?> contentType) {
		return FacebookSdk.isInitialized();
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
		callbackManager.register(CallbackManager.SHARE, (resultCode, data) ->
				CallbackManager.tell(callback, resultCode, data, Sharer.Result::new));
	}

	/**
	 * mode is ignored here; the Facebook SDK uses it to pick how to share.
	 */
	public void show(ShareLinkContent content, Mode mode) {
		activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.contentUrl)), CallbackManager.SHARE);
	}

	public void show(SharePhotoContent content) {
		activity.startActivityForResult(new Intent(Intent.ACTION_SEND).setType("image/*")
				.putParcelableArrayListExtra("photos", content.photos), CallbackManager.SHARE);
	}
}
