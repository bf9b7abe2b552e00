// Stand-in for the mobile ads SDK's ad size (a plain stand-in).
package com.google.android.gms.ads;

/**
 * Holds no width or height, unlike the mobile ads SDK's sizes.
 */
public final class AdSize {
	/** The standard banner size. */
	public static final AdSize g = new AdSize();
}
