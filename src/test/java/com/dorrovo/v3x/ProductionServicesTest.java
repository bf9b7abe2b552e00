/*
 * Checks the device and build facts that ProductionServices reports, and the store links that
 * AskForReview builds and opens, against a Robolectric-started AftActivity. The tests change the
 * shadow package manager's PackageInfo in place, so new signatures or a new version code show up
 * on the next call without restarting the activity. The two store tests differ only in the store
 * type that AppActivity.instance reports. That type decides the form of every link AskForReview
 * builds and checks.
 */
package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Production info (ProductionServices) and the store links (AskForReview). */
@RunWith(RobolectricTestRunner.class)
public class ProductionServicesTest {

    @Test
    public void productionInfo() throws Exception {
        AftActivity activity = Engine.start().get();
        // This is the live record the package manager answers from, so setting signatures and
        // versionCode here changes what ProductionServices reads next.
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.dorrovo.aft");
        Signature cert = new Signature(new byte[] {1, 2, 3});
        info.signatures = new Signature[] {cert};
        info.versionCode = 7;
        assertEquals("cDeAcZjCKn0rCAc3HXY3eahP388=\n", ProductionServices.GetKeyHashes(activity));
        assertEquals("70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF",
                ProductionServices.GetSHA1CertFingerprint(activity));
        // With two signatures the fingerprint does not pick one and returns an error text instead.
        info.signatures = new Signature[] {cert, cert};
        assertEquals("ERROR: MULTIPLE SIGNATURES", ProductionServices.GetSHA1CertFingerprint(activity));
        // An empty array gives the no-signature text for the fingerprint but an empty string for
        // the key hashes, so the two methods treat the empty case differently.
        info.signatures = new Signature[0];
        assertEquals("ERROR: NO SIGNATURE.", ProductionServices.GetSHA1CertFingerprint(activity));
        assertEquals("", ProductionServices.GetKeyHashes(activity));

        // The identifier is made once and stored under key Value in the UUID preferences, so the
        // second call must read it back rather than make a new one.
        String uuid = ProductionServices.getUniqueIndentifier(activity);
        assertEquals(uuid, ProductionServices.getUniqueIndentifier(activity));
        assertEquals(uuid, activity.getSharedPreferences("UUID", 0).getString("Value", null));
        // GetPID falls back to the stored identifier only while AnalyticsAPI.serial is null; once
        // a serial is set, GetPID returns the serial.
        AnalyticsAPI.serial = null;
        assertEquals(uuid, ProductionServices.GetPID());
        AnalyticsAPI.serial = "S1";
        assertEquals("S1", ProductionServices.GetPID());

        assertEquals("com.dorrovo.aft", ProductionServices.GetAppID());
        // The versionCode of 7 set above comes back as a string.
        assertEquals("7", ProductionServices.GetAppVersion());
        assertEquals(Build.USER, ProductionServices.GetAlias());
        assertEquals(Build.MODEL, ProductionServices.GetDeviceModel());
        // GetLocale gives the three-letter ISO 639-2 code of the default locale, so German's "de"
        // becomes "deu".
        Locale.setDefault(Locale.GERMANY);
        assertEquals("deu", ProductionServices.GetLocale());
    }

    @Test
    public void googlePlayStoreOpensTheStorePageWithTheWebPageAsFallback() throws Exception {
        AftActivity activity = Engine.start().get();
        ShadowActivity screen = shadowOf(activity);
        SharedPreferences prefs = activity.getSharedPreferences("AskForReview", 0);
        // An argument of 0 opens nothing and leaves wasReviewed unset; 1 opens the store page and
        // sets it.
        AskForReview.showAskForeReview(activity, 0);
        assertNull(screen.getNextStartedActivity());
        assertFalse(prefs.getBoolean("wasReviewed", false));
        AskForReview.showAskForeReview(activity, 1);
        assertEquals("market://details?id=com.dorrovo.aft", screen.getNextStartedActivity().getDataString());
        assertTrue(prefs.getBoolean("wasReviewed", false));
        AskForReview.showMoreApps(activity);
        assertEquals("market://search?q=pub%3ADorrovo", screen.getNextStartedActivity().getDataString());

        // getStoreLink returns the web form of the details page, which isStoreLink accepts, while
        // a link for the other store type is rejected.
        String link = AskForReview.getStoreLink(activity);
        assertEquals("https://play.google.com/store/apps/details?id=com.dorrovo.aft", link);
        assertTrue(AskForReview.isStoreLink(link));
        assertFalse(AskForReview.isStoreLink("amzn://apps/android?p=com.dorrovo.aft"));

        // No market app: only the web page opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, an intent that no activity resolves is not started, so
        // registering only the web link leaves the market link unopened and the web page opens in
        // its place.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)), new ResolveInfo());
        AskForReview.showAskForeReview(activity, 1);
        assertEquals(link, screen.getNextStartedActivity().getDataString());
    }

    @Test
    public void amazonStoreUsesAmznLinksAndOffersTheStoreApp() throws Exception {
        AftActivity activity = Engine.start().get();
        // Replaces the shared AppActivity.instance with a bare activity that only reports store
        // type 2; links now take the amzn form, while the real activity still starts the intents.
        AppActivity.instance = new AftActivity() {
            @Override
            public int getStoreType() {
                return 2;
            }
        };
        String link = AskForReview.getStoreLink(activity);
        assertEquals("amzn://apps/android?p=com.dorrovo.aft", link);
        assertTrue(AskForReview.isStoreLink(link));
        assertFalse(AskForReview.isStoreLink("https://play.google.com/store/apps/details?id=com.dorrovo.aft"));
        AskForReview.showAskForeReview(activity, 1);
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());

        // No Amazon store app: a dialog offers it, and its button fails quietly here.
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on and nothing that handles amzn links, showMoreApps shows a dialog
        // instead of starting an intent.
        AskForReview.showMoreApps(activity);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Get Appstore for Android from Amazon",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The button's intent resolves to nothing either, so no activity is recorded and no
        // exception escapes the click.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
