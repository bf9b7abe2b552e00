/*
 * Starts AftActivity under Robolectric with the recording Engine and checks the start path. A
 * compatible device reaches the game surface with the file system and billing initialised, while
 * an incompatible one shows a quit dialog and finishes once that dialog is accepted.
 */
package com.dorrovo.aft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AftActivityTest {

    @Test
    public void startReachesTheGameSurfaceWithTheEngineInitialised() throws Exception {
        AftActivity activity = Engine.start().get();

        assertTrue(activity.isInitialized());
        assertTrue(activity.surfaceView.getParent() != null);
        String calls = String.join("\n", Engine.calls());
        assertTrue(calls, calls.contains("native_isCompatible() -> 1"));
        // The expected string is built from the activity's own paths, so it holds on any machine
        // that runs the test.
        assertTrue(calls, calls.contains("native_onInitFS(" + activity.getPackageResourcePath() + ", "
                + activity.getExternalFilesDir(null).getAbsolutePath() + ", 2)"));
        assertTrue(calls, calls.contains("native_onInitBillingAPI(1)"));
    }

    @Test
    public void incompatibleDeviceStopsAtTheQuitDialog() throws Exception {
        Engine.reset();
        // After reset, native_isCompatible is set to answer 0, so the activity takes the
        // incompatible path.
        Engine.answer("native_isCompatible", 0);
        AftActivity activity = Robolectric.buildActivity(AftActivity.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.text_device_not_compatible),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Nothing after the compatibility check ran: the activity is not initialised and there was
        // no file system call.
        assertTrue(!activity.isInitialized() && !String.join("\n", Engine.calls()).contains("native_onInitFS"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted before isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
