// Stand-in for the Facebook SDK's link content: not the real SDK.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
	public final Uri contentUrl;

	ShareLinkContent(Uri contentUrl) {
		this.contentUrl = contentUrl;
	}

	public static class Builder {
		private Uri contentUrl;

		/** The link to share. */
		public Builder setContentUrl(Uri url) {
			contentUrl = url;
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent(contentUrl);
		}
	}
}
