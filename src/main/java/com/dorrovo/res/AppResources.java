/*
 * Static blocks copy the app's generated R ids for its purchase-result texts, OK text and alert
 * dialog style into nested holder classes. Because they are assigned in static blocks, these
 * fields are not compile-time constants, so each id is read from R when its holder class loads.
 */
package com.dorrovo.res;

import com.dorrovo.aft.R;

/**
 * Android resource ids of the app's own strings and styles that library code reads.
 */
public final class AppResources {

	public static final class StringResources {
		public static final int text_iab_purchase_successful;
		public static final int text_iab_purchase_restored;
		public static final int text_iab_purchase_failed;
		public static final int text_ok;

		static {
			text_iab_purchase_successful = R.string.text_iab_purchase_successful;
			text_iab_purchase_restored = R.string.text_iab_purchase_restored;
			text_iab_purchase_failed = R.string.text_iab_purchase_failed;
			text_ok = R.string.text_ok;
		}
	}

	public static final class StyleResources {
		public static final int AppCompatAlertDialogStyle;

		static {
			AppCompatAlertDialogStyle = R.style.AppCompatAlertDialogStyle;
		}
	}
}
