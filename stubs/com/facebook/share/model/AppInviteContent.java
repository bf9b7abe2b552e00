// Stand-in for the Facebook SDK's app invite content: not the real SDK.
package com.facebook.share.model;

public final class AppInviteContent {
	public final String appLinkUrl, previewImageUrl, promotionText, promotionCode;

	AppInviteContent(Builder b) {
		appLinkUrl = b.appLinkUrl;
		previewImageUrl = b.previewImageUrl;
		promotionText = b.promotionText;
		promotionCode = b.promotionCode;
	}

	public static class Builder {
		String appLinkUrl, previewImageUrl, promotionText, promotionCode;

		/** The app link. */
		public Builder setApplinkUrl(String url) {
			appLinkUrl = url;
			return this;
		}

		/** The preview image. */
		public Builder setPreviewImageUrl(String url) {
			previewImageUrl = url;
			return this;
		}

		public Builder setPromotionDetails(String text, String code) {
			// Nothing is checked here, while the SDK's builder throws on overlong or
			// non-alphanumeric promotion text or code.
			promotionText = text;
			promotionCode = code;
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(this);
		}
	}
}
