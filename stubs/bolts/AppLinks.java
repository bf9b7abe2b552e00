// Stand-in for the Bolts app-link helper that the Facebook SDK uses: not the real library.
package bolts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AppLinks {
	/** The link the app was opened with, null when the intent carries none. */
	public static Uri getTargetUrlFromInboundIntent(Context context, Intent intent) {
		// Only getData is read, while Bolts first looks for a target URL in the intent's app link
		// data.
		return (intent == null) ? null : intent.getData();
	}
}
