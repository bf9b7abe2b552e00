/*
 * Lets tests drive the app against an engine that writes each call it receives as one line in the
 * file named by AFT_ENGINE_LOG, and reads the values it returns from the file named by
 * AFT_ENGINE_ANSWERS. reset empties both files, answer appends one "name value" line, and calls
 * reads the log back. A test therefore resets, scripts its answers, acts, and then inspects the
 * calls. start chains reset, the billing binding and Activity setup in that order, and await pumps
 * the main looper while other threads finish their work.
 */
package com.dorrovo.aft;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;

import static org.junit.Assert.assertTrue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** What the engine stand-in was told, its answers, and the app started as the phone starts it. */
public final class Engine {
    /**
     * Both paths are read from the environment on every call; an unset variable makes Paths.get
     * fail with a NullPointerException.
     */
    private static Path log() { return Paths.get(System.getenv("AFT_ENGINE_LOG")); }
    private static Path answers() { return Paths.get(System.getenv("AFT_ENGINE_ANSWERS")); }

    /** Forgets the calls and the answers given so far. */
    public static void reset() throws IOException {
        // Files.write with no options creates or truncates, so both files end up empty rather than
        // deleted.
        Files.write(log(), new byte[0]);
        Files.write(answers(), new byte[0]);
    }

    /** The calls since the last reset, one line each, such as "native_onKeyEvent(4, 0)". */
    public static List<String> calls() throws IOException {
        return Files.readAllLines(log(), StandardCharsets.UTF_8);
    }

    /** Makes the engine answer value to the call named (native_isCompatible, native_onQuitRequested, ...). */
    public static void answer(String name, int value) throws IOException {
        // CREATE and APPEND let answers accumulate one line each, for example
        // "native_onQuitRequested 1".
        Files.write(answers(), (name + " " + value + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Does the phone's part of binding the store's billing service: binding reaches the new stand-in answered. */
    public static InAppBillingService bindStore() {
        InAppBillingService store = new InAppBillingService(RuntimeEnvironment.getApplication());
        // Registers the store for an intent with this action and package, so the app's bindService
        // call for that intent is given this instance.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
        return store;
    }

    /** Runs the main looper until done, for at most 5 s, while worker threads answer. */
    public static void await(Callable<Boolean> done) throws Exception {
        // 500 rounds, each a main-looper idle plus a 10 ms sleep, give the 5 s bound; the
        // condition is checked before each round.
        for (int i = 0; i < 500 && !done.call(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // On timeout the failure message lists the logged calls; the final idle runs anything that
        // the last check posted.
        assertTrue(calls().toString(), done.call());
        ShadowLooper.idleMainLooper();
    }

    /** Resets the engine and starts AftActivity through create, start and resume. */
    public static ActivityController<AftActivity> start() throws IOException {
        // Reset comes first so the log holds only the calls made by this start.
        reset();
        bindStore();
        return Robolectric.buildActivity(AftActivity.class).setup();
    }
}
