// Stand-in for the Facebook SDK's photo content: not the real SDK.
package com.facebook.share.model;

import android.graphics.Bitmap;

import java.util.ArrayList;

public final class SharePhotoContent {
	/** The pictures of the photos, in the order added. */
	public final ArrayList<Bitmap> photos;

	SharePhotoContent(ArrayList<Bitmap> photos) {
		this.photos = photos;
	}

	public static class Builder {
		private final ArrayList<Bitmap> photos = new ArrayList<>();

		public Builder addPhoto(SharePhoto photo) {
			photos.add(photo.bitmap);
			return this;
		}

		public SharePhotoContent build() {
			return new SharePhotoContent(new ArrayList<>(photos));
		}
	}
}
