// Stand-in for the Google analytics tracker (its obfuscated name kept): the app only makes it, so it holds nothing.
package com.google.android.gms.a;

public class e {
	e() {
	}
}
