// Stand-in for the mobile ads SDK's own network adapter (a plain stand-in): ad requests name it for its extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
