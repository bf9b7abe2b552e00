// Stand-in for the Facebook SDK's app invite dialog: not the real SDK. It opens the invite screen
// for result; the outcome reaches the callback through the callback manager.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {
	private final Activity activity;

	public static class Result {
	}

	public AppInviteDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow() {
		return FacebookSdk.isInitialized();
	}

	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
		callbackManager.register(CallbackManager.APP_INVITE, (resultCode, data) ->
				CallbackManager.tell(callback, resultCode, data, Result::new));
	}

	public void show(AppInviteContent content) {
		activity.startActivityForResult(new Intent("com.facebook.share.APP_INVITE")
				.putExtra("appLinkUrl", content.appLinkUrl)
				.putExtra("previewImageUrl", content.previewImageUrl)
				.putExtra("promotionText", content.promotionText)
				.putExtra("promotionCode", content.promotionCode), CallbackManager.APP_INVITE);
	}
}
