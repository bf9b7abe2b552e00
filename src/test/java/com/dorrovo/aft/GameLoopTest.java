/*
 * Runs AftActivity under Robolectric and checks, through the engine call log, that surface, frame,
 * touch, key, gamepad, sensor and lifecycle events reach the engine with the right arguments. Each
 * test begins with Engine.start. It then feeds events through the GL renderer pulled from the
 * surface view, through the window's decor view or through Robolectric's sensor shadow, and
 * filters Engine.calls by prefix. Work queued on the GL thread is awaited with flushGlThread
 * before the log is read. rlxApplication's validity flag is static and outlives a test, so the
 * pause test clears it first.
 */
package com.dorrovo.aft;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dorrovo.v3x.GLESRenderer;
import com.dorrovo.v3x.GLESSurfaceView;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameLoopTest {
    /** The GL the phone hands the renderer; only glGetString is asked. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (proxy, method, args) -> "gl");

    private static GLSurfaceView.Renderer renderer(AftActivity activity) {
        // The renderer is read from the private mRenderer field, so tests can play the GL thread's
        // part on the test thread.
        return ReflectionHelpers.getField(activity.surfaceView, "mRenderer");
    }

    private static List<String> calls(String prefix) throws Exception {
        return Engine.calls().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    /** Waits until the GL thread has run what was queued before. */
    private static void flushGlThread(AftActivity activity) throws Exception {
        // GL-thread events run in queue order, so once this latch counts down everything queued
        // earlier has run; the 10 s timeout fails the test instead of letting it hang.
        CountDownLatch done = new CountDownLatch(1);
        activity.surfaceView.queueEvent(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private static KeyEvent down(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void surfaceAndFramesReachTheEngine() throws Exception {
        AftActivity activity = Engine.start().get();
        GLSurfaceView.Renderer renderer = renderer(activity);
        Engine.answer("native_onEnterFullscreen", 1);

        renderer.onSurfaceCreated(GL, null);
        // A frame before onSurfaceChanged has no size and is not sent, so the 61 frames counted
        // below are frames 0 to 60.
        renderer.onDrawFrame(GL); // no size yet: dropped
        renderer.onSurfaceChanged(GL, 800, 480);
        for (int frame = 0; frame <= 60; frame++)
            renderer.onDrawFrame(GL);

        // Bit 0 of the expected flags mirrors GLESSurfaceView.instance.contextPreserved.
        int flags = 0x20200 | (GLESSurfaceView.instance.contextPreserved ? 1 : 0); // a normal-size screen
        assertEquals(asList("native_onSurfaceCreated(" + flags + ")"), calls("native_onSurfaceCreated"));
        assertTrue(rlxApplication.isValid());
        int dpi = activity.getResources().getDisplayMetrics().densityDpi;
        // The expected line pairs the surface size with the display density taken from the
        // activity's resources.
        assertEquals(asList("onSurfaceChanged(800, 480, 0, " + dpi + ")"), calls("onSurfaceChanged"));
        assertEquals(61, calls("native_onDrawFrame").size());
        // frames 0 and 60 only
        assertEquals(2, calls("native_onEnterFullscreen").size());
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);

        // the engine layer's own renderer goes through AppActivity.renderFrame
        GLESRenderer base = new GLESRenderer() {};
        base.onSurfaceChanged(GL, 800, 480);
        base.onDrawFrame(GL);
        // One more line in the log shows that the anonymous GLESRenderer also reaches
        // native_onDrawFrame once it has a size.
        assertEquals(62, calls("native_onDrawFrame").size());
    }

    @Test
    public void touchSendsEachPointer() throws Exception {
        AftActivity activity = Engine.start().get();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 1;
        ids[1].id = 3;
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 30;
        at[1].y = 40;
        // Two pointers, with ids 1 and 3, event time 7 and ACTION_MOVE (2); each pointer gives its
        // own line of id, x, y, action and time.
        MotionEvent move = MotionEvent.obtain(0, 7, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);

        assertTrue(activity.surfaceView.dispatchTouchEvent(move));
        assertEquals(asList("native_onTouchEvent(1, 10.0, 20.0, 2, 7)", "native_onTouchEvent(3, 30.0, 40.0, 2, 7)"),
                calls("native_onTouchEvent"));
    }

    /** Presses and releases a key through the window, as Android delivers it. */
    private static void press(AftActivity activity, int code) {
        View window = activity.getWindow().getDecorView();
        window.dispatchKeyEvent(down(code));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void keysReachTheEngineOnceAndQuitMayBeVetoed() throws Exception {
        AftActivity activity = Engine.start().get();
        // Keys go through the decor view, so the surface view must hold focus for them to arrive.
        assertTrue(activity.surfaceView.isFocused());

        press(activity, KeyEvent.KEYCODE_A);
        // Answering 1 vetoes the quit, so neither BACK nor HOME finishes the activity.
        Engine.answer("native_onQuitRequested", 1);
        press(activity, KeyEvent.KEYCODE_BACK);
        press(activity, KeyEvent.KEYCODE_HOME);
        assertFalse(activity.isFinishing());
        // This second line for the same name sits after the first in the answers file, and the
        // test relies on it taking effect so that the next BACK finishes the activity.
        Engine.answer("native_onQuitRequested", 0);
        press(activity, KeyEvent.KEYCODE_BACK);

        assertTrue(activity.isFinishing());
        // One quit request is made per BACK or HOME press: BACK, HOME, BACK.
        assertEquals(3, calls("native_onQuitRequested").size());
        // The list pins every key line and its order, including the (0, 0) lines logged before the
        // first BACK and before HOME.
        assertEquals(asList("native_onKeyEvent(29, 0)", "native_onKeyEvent(29, 1)", "native_onKeyEvent(0, 0)",
                "native_onKeyEvent(4, 1)", "native_onKeyEvent(0, 0)", "native_onKeyEvent(3, 1)",
                "native_onKeyEvent(4, 0)", "native_onKeyEvent(4, 1)"), calls("native_onKeyEvent"));
    }

    @Test
    public void gamepadButtonsAndSticksReachTheEngine() throws Exception {
        View window = Engine.start().get().getWindow().getDecorView();
        // A BUTTON_A press from a gamepad source; the copy with repeat count 1 below stands for
        // the button being held.
        KeyEvent a = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD);
        window.dispatchKeyEvent(a);
        window.dispatchKeyEvent(KeyEvent.changeTimeRepeat(a, 1, 1)); // held
        window.dispatchKeyEvent(KeyEvent.changeAction(a, KeyEvent.ACTION_UP));
        window.dispatchKeyEvent(down(KeyEvent.KEYCODE_DPAD_UP)); // a keyboard's: no button
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] sticks = {new MotionEvent.PointerCoords()};
        sticks[0].setAxisValue(MotionEvent.AXIS_X, 1);
        sticks[0].setAxisValue(MotionEvent.AXIS_Y, -1);
        sticks[0].setAxisValue(MotionEvent.AXIS_Z, 0.5f);
        sticks[0].setAxisValue(MotionEvent.AXIS_HAT_X, -1);
        // Stick values run from -1 to 1. The expected numbers match (v + 1) * 32767 truncated: X
        // at 1 gives 65534, Y at -1 gives 0, Z at 0.5 gives 49150, and axes left at 0 give 32767.
        // They are sent as three numbered pairs.
        assertTrue(window.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, ids, sticks,
                0, 0, 1, 1, 1, 0, InputDevice.SOURCE_JOYSTICK, 0)));

        // The held repeat adds no button line; the down and the up give one line each.
        assertEquals(asList("native_onGamepadButtonState(2, 1)", "native_onGamepadButtonState(2, 0)"),
                calls("native_onGamepadButtonState"));
        assertEquals(asList("native_onGamepadAxisValues(0, 65534, 0)", "native_onGamepadAxisValues(1, 49150, 32767)",
                "native_onGamepadAxisValues(2, 0, 32767)"), calls("native_onGamepadAxisValues"));
        // a mapped button still reaches the engine as a key
        assertEquals(asList("native_onKeyEvent(96, 0)", "native_onKeyEvent(96, 0)", "native_onKeyEvent(96, 1)",
                "native_onKeyEvent(19, 0)"), calls("native_onKeyEvent"));
    }

    @Test
    public void keysBeforeTheGameStartsStayWithTheActivity() throws Exception {
        // Without Engine.start no billing service is bound here, and native_isCompatible answering
        // 0 keeps the activity uninitialized.
        Engine.reset();
        Engine.answer("native_isCompatible", 0);
        AftActivity activity = Robolectric.buildActivity(AftActivity.class).setup().get();

        assertFalse(activity.isInitialized());
        // BACK delivered straight to onKeyDown must neither reach the engine as a key nor ask it
        // whether to quit.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, down(KeyEvent.KEYCODE_BACK));
        assertEquals(asList(), calls("native_onKeyEvent"));
        assertEquals(asList(), calls("native_onQuitRequested"));
    }

    @Test
    public void pauseAndResumeReachTheEngineOnceTheSurfaceExists() throws Exception {
        // Cleared because an earlier test's surface creation can leave it set; pause and resume
        // are held back until a surface exists.
        rlxApplication.valid = false;
        ActivityController<AftActivity> game = Engine.start();
        AftActivity activity = game.get();

        // Before any surface exists, this pause and resume must log nothing, even after the GL
        // thread drains.
        game.pause().resume();
        flushGlThread(activity);
        assertEquals(asList(), calls("native_onPause"));
        assertEquals(asList(), calls("native_onResume"));

        renderer(activity).onSurfaceCreated(GL, null);
        // Flushing after each step waits for the engine calls, which run on the GL thread, so each
        // appears once and in order.
        game.pause();
        flushGlThread(activity);
        game.resume();
        flushGlThread(activity);
        assertEquals(asList("native_onPause()", "native_onResume()"),
                Engine.calls().stream().filter(c -> c.matches("native_on(Pause|Resume).*")).collect(Collectors.toList()));
    }

    @Test
    public void newestSensorSamplesGoOutWithTheNextFrame() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        ActivityController<AftActivity> game = Engine.start();
        GLSurfaceView.Renderer renderer = renderer(game.get());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {9, 8, 7}).setTimestamp(50_000_000).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {1, 2, 3}).setTimestamp(60_000_000).build());
        long day = 86_400_000_000_000L; // timestamps count from boot
        // Gyroscope samples 20 ms apart: 120 ms minus 100 ms gives the 0.020 s interval logged
        // with the values.
        for (long t : new long[] {day + 100_000_000, day + 120_000_000})
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                    .setValues(new float[] {4, 5, 6}).setTimestamp(t).build());
        renderer.onSurfaceChanged(GL, 800, 480);
        // Two frames but only one call per sensor, so a sample is sent once and not repeated each
        // frame.
        renderer.onDrawFrame(GL);
        renderer.onDrawFrame(GL);

        assertEquals(asList("native_onAccelerometerValues(0, 1.00, 2.00, 3.00)"), calls("native_onAccelerometerValues"));
        assertEquals(asList("native_onGyroscopeValues(0, 4.00, 5.00, 6.00, 0.020)"), calls("native_onGyroscopeValues"));
        assertFalse(sensors.getListeners().isEmpty());
        // Pausing unregisters the sensor listeners; the sample after resume still reaches the
        // engine, so resuming registers them again.
        game.pause();
        assertTrue(sensors.getListeners().isEmpty());

        // the first sample after a resume has no previous one to measure from
        game.resume();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[] {4, 5, 6}).setTimestamp(day + 9_000_000_000L).build());
        renderer.onDrawFrame(GL);
        // The 9 s gap since the previous gyroscope sample is not reported; the logged interval is
        // 0.000.
        assertEquals("native_onGyroscopeValues(0, 4.00, 5.00, 6.00, 0.000)", calls("native_onGyroscopeValues").get(1));
    }

    @Test
    public void pauseReleasesTheGamepad() throws Exception {
        // Pausing alone, with no input given, sends three axis pairs, including (2, 32767, 32767),
        // and 17 button lines, including button 16 with state 0.
        Engine.start().pause();

        assertEquals(3, calls("native_onGamepadAxisValues").size());
        assertTrue(calls("native_onGamepadAxisValues").contains("native_onGamepadAxisValues(2, 32767, 32767)"));
        assertEquals(17, calls("native_onGamepadButtonState").size());
        assertTrue(calls("native_onGamepadButtonState").contains("native_onGamepadButtonState(16, 0)"));
    }
}
