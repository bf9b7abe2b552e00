/*
 * Checks the invite bridge in both directions. A JSON request from the engine opens an invite
 * screen for a result, and the invitation ids that come back are sent to the engine. Invitations
 * carried in the intents that open the app are passed on as well. The @Before method starts the
 * game so that an activity is running; results are fed through Robolectric's activity shadow and
 * read from the engine call log.
 */
package com.dorrovo.v3x;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorrovo.aft.AftActivity;
import com.dorrovo.aft.Engine;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InviteAPITest {
    private AftActivity activity;

    @Before
    public void start() throws Exception {
        activity = Engine.start().get();
    }

    @Test
    public void sentInvitationIdsReachTheEngine() throws Exception {
        // JSON keys map to extras: title to title, body to message, link to a deepLink Uri and
        // action to callToActionText. The escape in the title must show as its decoded character.
        InviteAPI.nativeAppInviteStart("{\"title\": \"Caf\\\\u00e9\", \"body\": \"Play with me\", "
                + "\"link\": \"https://example.com/i?a=1\", \"image\": \"https://example.com/i.png\", \"action\": \"Install\"}");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Caf\u00e9", screen.intent.getCharSequenceExtra("title").toString());
        assertEquals("Play with me", screen.intent.getCharSequenceExtra("message").toString());
        assertEquals(Uri.parse("https://example.com/i?a=1"), screen.intent.getParcelableExtra("deepLink"));
        assertEquals("Install", screen.intent.getCharSequenceExtra("callToActionText").toString());

        // The returned ids are joined with commas into one engine call.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra("invitation_ids", new String[] {"inv1", "inv2"}));
        assertTrue(Engine.calls().contains("nativeAppInviteSent(inv1,inv2)"));
    }

    private static Intent invitation(String id, String link) {
        return new Intent(RuntimeEnvironment.getApplication(), AftActivity.class)
                .putExtra("invitation_id", id).putExtra("deep_link", link);
    }

    @Test
    public void invitationsTheAppIsOpenedWithReachTheEngine() throws Exception {
        // Cleared again because the @Before start has already logged calls; this second activity
        // is built directly.
        Engine.reset();
        ActivityController<AftActivity> app = Robolectric.buildActivity(AftActivity.class,
                invitation("inv1", "https://example.com/i?a=1")).setup();
        app.newIntent(invitation("inv2", "https://example.com/j"));
        // An intent without invitation extras, such as this GCM one, adds no call.
        app.newIntent(new Intent(activity, AftActivity.class).putExtra("GCM", "1"));

        assertEquals(asList("nativeAppInviteReceived(inv1, https://example.com/i?a=1)",
                "nativeAppInviteReceived(inv2, https://example.com/j)"),
                Engine.calls().stream().filter(c -> c.startsWith("nativeAppInvite")).collect(Collectors.toList()));
    }

    @Test
    public void inviteWithMissingKeyOrWithoutAdapterIsDropped() throws Exception {
        // Without an "action" key nothing is started.
        InviteAPI.nativeAppInviteStart("{\"title\": \"t\", \"body\": \"b\", \"link\": \"l\", \"image\": \"i\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // With the adapter set to null, even a complete request starts nothing, and no invite call
        // is logged.
        InviteAPI.adapter = null;
        InviteAPI.nativeAppInviteStart("{\"title\": \"t\", \"body\": \"b\", \"link\": \"l\", \"image\": \"i\", \"action\": \"a\"}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(Engine.calls().stream().noneMatch(c -> c.startsWith("nativeAppInvite")));
    }
}
