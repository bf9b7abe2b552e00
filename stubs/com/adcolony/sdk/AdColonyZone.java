// Stand-in for the AdColony ads SDK's zone (a plain stand-in).
package com.adcolony.sdk;

public class AdColonyZone {
	AdColonyZone() {
	}
}
