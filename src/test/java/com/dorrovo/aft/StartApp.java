/*
 * Starts AftActivity the way a phone would and prints the resulting view tree, any dialog still
 * showing and the latest toast, for a person to read rather than for assertions.
 */
package com.dorrovo.aft;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: AftActivity under Robolectric, as a phone starts it; the engine stand-in prints what
 * it is told ("engine: ..."). Not a test (surefire skips the name); run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // A phone with Google Play services, so the ad banner shows.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.google.android.gms");
        AftActivity activity = Engine.start().get();
        // android.R.id.content holds the activity's own layout, so the window decoration is left
        // out of the dump.
        System.out.println("screen: " + describe(activity.findViewById(android.R.id.content), ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog already dismissed during start is not printed; only one still showing is.
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog: " + describe(dialog.getWindow().getDecorView(), ""));
        if (ShadowToast.getLatestToast() != null)
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static String describe(View view, String indent) {
        // Each view starts a new line, indented two spaces per level of depth, with its class's
        // simple name; a TextView with text adds that text in quotes, and a group recurses into
        // its children in order.
        StringBuilder out = new StringBuilder("\n" + indent + view.getClass().getSimpleName());
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(" \"").append(((TextView) view).getText()).append('"');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(describe(((ViewGroup) view).getChildAt(i), indent + "  "));
        return out.toString();
    }
}
