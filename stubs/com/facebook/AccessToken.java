// Stand-in for the Facebook SDK's access token: not the real SDK.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public final class AccessToken {
	private final String token;
	private final Date expires;
	private final Set<String> permissions;

	/**
	 * The token lacks the application and user ids that the SDK's token carries.
	 */
	public AccessToken(String token, Date expires, Set<String> permissions) {
		this.token = token;
		this.expires = expires;
		this.permissions = Collections.unmodifiableSet(permissions);
	}

	/** The token string. */
	public String getToken() {
		return token;
	}

	/** When the token expires. */
	public Date getExpires() {
		return expires;
	}

	/** The permissions granted. */
	public Set<String> getPermissions() {
		return permissions;
	}

	/** True once the token has expired. */
	public boolean isExpired() {
		return new Date().after(expires);
	}
}
