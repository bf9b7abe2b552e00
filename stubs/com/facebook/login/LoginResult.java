// Stand-in for the Facebook SDK's login outcome: not the real SDK.
package com.facebook.login;

public class LoginResult {
	/**
	 * The result is empty, while the SDK's result holds the new token.
	 */
	LoginResult() {
	}
}
