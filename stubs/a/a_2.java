// Stand-in for the Facebook SDK's app-link helper (obfuscated name kept): not the real SDK.
package a;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class a_2 {
	/** The link the app was opened with, null when the intent carries none. */
	public static Uri a(Activity activity, Intent intent) {
		return (intent == null) ? null : intent.getData();
	}
}
