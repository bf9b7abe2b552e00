// Stand-in for the Facebook SDK's photo: not the real SDK.
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
	final Bitmap bitmap;

	SharePhoto(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static class Builder {
		private Bitmap bitmap;

		public Builder setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto(bitmap);
		}
	}
}
