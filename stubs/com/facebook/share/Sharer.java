// Stand-in for the Facebook SDK's share outcome: not the real SDK.
package com.facebook.share;

public interface Sharer {
	/**
	 * The result is empty, while the SDK's result gives the post id.
	 */
	class Result {
	}
}
