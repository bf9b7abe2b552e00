/*
 * Drives SocialAPI's static native entry points, which forward to the socialAPI adapter held by
 * the started AftActivity, and checks the codes they report. Each sign-in, permission request or
 * share starts a screen for a result. The answer helper plays the phone's part by returning a
 * result code and optional data. After that, the status getters move from 0 to 200, 400 or 500.
 * With the adapter set to null, every entry point returns a neutral value and starts nothing.
 */
package com.dorrovo.v3x;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialAPITest {
    private AftActivity activity;

    @Before
    public void start() throws Exception {
        activity = Engine.start().get();
    }

    /** Delivers the result of the last screen the app opened, as the phone would. */
    private Intent answer(int resultCode, Intent data) {
        // Takes the most recent screen started for a result, so each call must follow the request
        // that started it; with nothing started, reading its intent throws.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult goes through the activity's onActivityResult, which is where the adapter
        // learns the outcome.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
        return screen.intent;
    }

    @Test
    public void signInGivesTokenUntilCancelOrLogout() {
        // Sign-in returns 0 at once and reports status 0, an empty token and expiration "0" until
        // the sign-in screen answers.
        assertEquals(0, SocialAPI.nativeSignIn(1, 1, "public_profile,email"));
        assertEquals(0, SocialAPI.nativeGetSignInStatus(1));
        assertEquals("", SocialAPI.nativeGetAccessToken(1));
        assertEquals("0", SocialAPI.nativeGetExpirationDate(1));
        answer(Activity.RESULT_OK, null);
        assertEquals(200, SocialAPI.nativeGetSignInStatus(1));
        assertFalse(SocialAPI.nativeGetAccessToken(1).isEmpty());
        // The expiration is in milliseconds since the epoch, so a fresh token's value lies after
        // now.
        assertTrue(Long.parseLong(SocialAPI.nativeGetExpirationDate(1)) > System.currentTimeMillis());
        // Signing in again with 0 as second argument while already signed in keeps status 200 and
        // the token.
        SocialAPI.nativeSignIn(1, 0, "public_profile,email");
        assertEquals(200, SocialAPI.nativeGetSignInStatus(1));
        assertFalse(SocialAPI.nativeGetAccessToken(1).isEmpty());

        // After logout the status reads 400, and a cancelled sign-in afterwards also leaves 400.
        SocialAPI.nativeLogout(1);
        assertEquals(400, SocialAPI.nativeGetSignInStatus(1));
        SocialAPI.nativeSignIn(1, 1, "public_profile");
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(400, SocialAPI.nativeGetSignInStatus(1));
    }

    @Test
    public void permissionsComeWithTheToken() {
        SocialAPI.nativeSignIn(1, 1, "public_profile,email");
        answer(Activity.RESULT_OK, null);
        // Granted permissions are those asked for at sign-in: email was in the list and
        // publish_actions was not.
        assertTrue(SocialAPI.nativeHasPermission("email"));
        assertFalse(SocialAPI.nativeHasPermission("publish_actions"));
        // A request for new permissions returns 1 and starts another screen; an OK answer adds the
        // new permission to those already held.
        assertEquals(1, SocialAPI.nativeRequestNewPublishPermissions("publish_actions"));
        answer(Activity.RESULT_OK, null);
        assertTrue(SocialAPI.nativeHasPermission("publish_actions"));
        assertEquals(1, SocialAPI.nativeRequestNewReadPermissions("user_friends"));
        answer(Activity.RESULT_OK, null);
        assertTrue(SocialAPI.nativeHasPermission("user_friends") && SocialAPI.nativeHasPermission("email"));
    }

    @Test
    public void shareLinkReportsItsOutcome() {
        SocialAPI.nativePresentShareLink("{\"contentURL\": \"https://example.com/level\"}");
        assertEquals(0, SocialAPI.nativeGetDialogStatus(1));
        Intent screen = answer(Activity.RESULT_OK, null);
        // The contentURL from the JSON reaches the share screen as EXTRA_TEXT.
        assertEquals("https://example.com/level", screen.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(200, SocialAPI.nativeGetDialogStatus(1));
        SocialAPI.nativePresentShareLink("{\"contentURL\": \"https://example.com/level\"}");
        // An OK result still counts as failure when its data carries an error extra, giving status
        // 400.
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "offline"));
        assertEquals(400, SocialAPI.nativeGetDialogStatus(1));
    }

    @Test
    public void sharePhotoFromStorageRoot() throws Exception {
        // The photo is written to the app's external files directory, which the ~ in contentURL
        // resolves to.
        File shot = new File(activity.getExternalFilesDir(null), "shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Called on the adapter directly, presentSharePhoto returns 0 when the image loads and the
        // share screen starts.
        assertEquals(0, activity.socialAPI.presentSharePhoto("{\"contentURL\": \"~/shot.png\"}"));
        assertEquals(0, SocialAPI.nativeGetDialogStatus(1));
        answer(Activity.RESULT_OK, new Intent().putExtra("error", "upload failed"));
        assertEquals(400, SocialAPI.nativeGetDialogStatus(1));
        // The error extra's text becomes the dialog result.
        assertEquals("upload failed", SocialAPI.nativeGetDialogResult(1));
        SocialAPI.nativePresentSharePhoto("{\"contentURL\": \"~/shot.png\"}");
        answer(Activity.RESULT_OK, null);
        assertEquals(200, SocialAPI.nativeGetDialogStatus(1));
    }

    @Test
    public void unloadablePhotoAnswersMinusOneAnd500() {
        // A file that cannot be loaded gives -1 and status 500 at once, and no screen is started.
        assertEquals(-1, activity.socialAPI.presentSharePhoto("{\"contentURL\": \"~/missing.png\"}"));
        assertEquals(500, SocialAPI.nativeGetDialogStatus(1));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void appInviteReportsItsOutcome() {
        SocialAPI.nativePresentAppInvite("{\"appLinkURL\": \"https://example.com/app\", "
                + "\"appInvitePreviewImageURL\": \"https://example.com/p.png\", \"promoText\": \"Join\", \"promoCode\": \"X1\"}");
        assertEquals(0, SocialAPI.nativeGetDialogStatus(1));
        Intent screen = answer(Activity.RESULT_OK, null);
        assertEquals("https://example.com/app", screen.getStringExtra("appLinkUrl"));
        assertEquals("X1", screen.getStringExtra("promotionCode"));
        assertEquals(200, SocialAPI.nativeGetDialogStatus(1));
    }

    @Test
    public void noAdapterAnswersNeutralValues() {
        // With no adapter, expiration reads "" rather than the "0" an adapter reports before
        // sign-in.
        activity.socialAPI = null;
        assertEquals(0, SocialAPI.nativeSignIn(1, 1, "email"));
        assertEquals(0, SocialAPI.nativeGetSignInStatus(1));
        assertEquals("", SocialAPI.nativeGetAccessToken(1));
        assertEquals("", SocialAPI.nativeGetExpirationDate(1));
        assertEquals(0, SocialAPI.nativeGetDialogStatus(1));
        assertEquals("", SocialAPI.nativeGetDialogResult(1));
        assertEquals(0, SocialAPI.nativeRequestNewReadPermissions("email"));
        assertFalse(SocialAPI.nativeHasPermission("email"));
        SocialAPI.nativePresentShareLink("{\"contentURL\": \"https://example.com\"}");
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }
}
