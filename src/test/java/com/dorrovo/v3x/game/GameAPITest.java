/*
 * Checks the game-service bridge end to end on a Robolectric AftActivity that Engine.start()
 * brings up fresh before each test. Sign-in is played out the way a player does it: the app opens
 * a screen for a result, and the test answers that screen. Score lookups answer asynchronously.
 * Their count reads -1 while the background thread is still working, so count() polls through
 * Engine.await before reading. The score test also relies on the results staying readable until
 * the activity pauses.
 */
package com.dorrovo.v3x.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;
import com.dorrovo.v3x.URLRequest;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameAPITest {
    /**
     * Kept so a test can drive the activity's lifecycle, as the score test does with pause().
     */
    private ActivityController<AftActivity> controller;
    /**
     * The activity the helpers inspect for screens it opened and into which they feed results.
     */
    private AftActivity activity;

    @Before
    public void start() throws Exception {
        controller = Engine.start();
        activity = controller.get();
    }

    /** The next screen the app opened for a result, or null. */
    private Intent nextScreen() {
        // Queued main-looper work runs first, so a screen opened from posted work is recorded
        // before the lookup.
        ShadowLooper.idleMainLooper();
        // Robolectric hands out each started-for-result intent once, so repeated calls walk
        // through the screens in the order they opened.
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        return next == null ? null : next.intent;
    }

    /** Signs in as the player does: connect, the sign-in screen, OK. */
    private void signIn() {
        // With 1 the connect shows the sign-in screen, and 0 means the request was accepted.
        assertEquals(0, GameAPI.nativeConnect(1));
        Intent screen = nextScreen();
        assertEquals(GoogleApiClient.ACTION_SIGN_IN, screen.getAction());
        // Answering OK completes the sign-in, and the looper idle lets the app process that answer
        // before the caller checks state.
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** The count of request id once the background thread answered. */
    private int count(int id) throws Exception {
        // -1 marks a result that is still pending, so the wait ends on the first other value. The
        // value is then read again so the caller gets the settled count.
        Engine.await(() -> GameAPI.nativeGetResultScoreResults(id) != -1);
        return GameAPI.nativeGetResultScoreResults(id);
    }

    @Test
    public void connectSignsThePlayerIn() {
        // Not signed in yet, the player id reads as the literal text "nullptr", and that is what
        // the signed-in check below compares against.
        assertEquals(0, GameAPI.nativeConnect(0)); // quiet start: no sign-in screen
        assertNull(nextScreen());
        assertEquals(0, GameAPI.nativeIsSignedIn());
        assertEquals("nullptr", GameAPI.nativeGetPlayerID());

        signIn();
        assertEquals(1, GameAPI.nativeIsSignedIn());
        assertNotEquals("nullptr", GameAPI.nativeGetPlayerID());
        // A connect while already signed in is refused with -1.
        assertEquals(-1, GameAPI.nativeConnect(1));
    }

    @Test
    public void notSignedInAnswersNeutrallyAndDashboardRestartsSignIn() {
        // Without a player, score calls return 0 and do nothing visible. Achievements and the
        // dashboard return -1 instead, and the dashboard call also reopens the sign-in screen
        // checked last.
        assertEquals(0, GameAPI.nativeReportScore("lb", 10, 0));
        assertEquals(0, GameAPI.nativeChallengeScore("lb", 10, 0));
        assertEquals(0, GameAPI.nativeRetrievesScores("lb", 0, 2, 10, 0));
        assertEquals(-1, GameAPI.nativeReportAchievement("ach", true));
        assertEquals(-1, GameAPI.nativeShowDashboard(0));
        assertEquals(-1, GameAPI.nativeGetDashboardStatus());
        assertEquals(GoogleApiClient.ACTION_SIGN_IN, nextScreen().getAction());
    }

    @Test
    public void submittedScoresComeBackRankedClampedAndRecordTheirPlayer() throws Exception {
        signIn();
        String me = GameAPI.nativeGetPlayerID();
        // Thirty scores, 10 to 300, are each tagged with their loop index. The challenge then adds
        // a thirty-first entry, 1000 tagged 7, which must rank first.
        for (int i = 1; i <= 30; i++)
            assertEquals(0, GameAPI.nativeReportScore("lb", i * 10, i));
        GameAPI.nativeChallengeScore("lb", 1000, 7);
        // Names become known only through a score retrieval, so before one the player's display
        // name is empty.
        assertEquals("", GameAPI.nativeGetDisplayName(me, 0));

        // Asking for 40 rows yields 25 even though 31 entries exist, so the row count is clamped
        // at 25. The first read comes back before the background thread finishes and shows the
        // pending -1.
        int top = GameAPI.nativeRetrievesScores("lb", 0, 2, 40, 0);
        assertEquals(-1, GameAPI.nativeGetResultScoreResults(top)); // pending
        assertEquals(25, count(top));
        String[] row = GameAPI.nativeGetResultScoresRow(top, 0).split(";");
        // A row is rank;score;tag;player id;seconds timestamp. Row 0 is therefore 1;1000;7 and the
        // signed-in player, stamped within a minute of now.
        assertEquals("1;1000;7;" + me, String.join(";", row[0], row[1], row[2], row[3]));
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(row[4])) < 60);
        // An index past the last row (25 of 0..24) gives six empty fields rather than failing.
        assertEquals(";;;;;", GameAPI.nativeGetResultScoresRow(top, 25));
        // Row 1 is the best reported score, 300, directly under the challenge score.
        assertEquals("300", GameAPI.nativeGetResultScoresRow(top, 1).split(";")[1]);
        assertTrue(GameAPI.nativeGetDisplayName(me, 0).length() > 0);
        assertTrue(GameAPI.nativeGetPhotoURL(me, 0).startsWith("content://"));
        assertEquals("", GameAPI.nativeGetPhotoURL("unknown", 0));

        // A request for 0 rows still returns 1, so the clamp also has a floor.
        assertEquals(1, count(GameAPI.nativeRetrievesScores("lb", 0, 2, 0, 0)));
        assertEquals(3, count(GameAPI.nativeRetrievesScores("lb", 0, 2, 3, 2))); // player-centred
        // Pausing drops stored results, so the earlier id reads -1 again, the same as pending.
        controller.pause();
        assertEquals(-1, GameAPI.nativeGetResultScoreResults(top));
    }

    @Test
    public void achievementsAreIssued() {
        signIn();
        // Once signed in, both reports are accepted with 0, whether the second argument is true or
        // false.
        assertEquals(0, GameAPI.nativeReportAchievement("ach", true));
        assertEquals(0, GameAPI.nativeReportAchievement("hidden", false));
    }

    @Test
    public void dashboardStatusWaitsForTheScreensResult() {
        signIn();
        // Argument 1 opens the achievements screen, 0 the leaderboards screen, and 2 a screen
        // whose action ends in ".I".
        assertEquals(0, GameAPI.nativeShowDashboard(1));
        Intent screen = nextScreen();
        assertTrue(screen.getAction().endsWith("ACHIEVEMENTS"));
        // The status reads 1 while the screen is open and waits for its answer. It then becomes
        // the answer's result code, here 10001.
        assertEquals(1, GameAPI.nativeGetDashboardStatus());
        shadowOf(activity).receiveResult(screen, 10001, null);
        assertEquals(10001, GameAPI.nativeGetDashboardStatus());
        GameAPI.nativeShowDashboard(0);
        assertTrue(nextScreen().getAction().endsWith("LEADERBOARDS"));
        GameAPI.nativeShowDashboard(2);
        assertTrue(nextScreen().getAction().endsWith(".I"));
    }

    @Test
    public void contentDownloadLoadsTheImageIntoAFile() throws Exception {
        Uri image = Uri.parse("content://images/player1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG, so the downloaded file holds encoded image bytes rather than an empty
        // stream.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(activity.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));

        int download = URLRequest.nativeDownloadFile(image.toString());
        assertEquals(200, URLRequest.nativeDownloadGetStatus(download));
        assertTrue(new File(URLRequest.nativeDownloadGetPath(download)).length() > 0);
        assertEquals(400, URLRequest.nativeDownloadGetStatus(URLRequest.nativeDownloadFile("content://images/none")));
    }
}
