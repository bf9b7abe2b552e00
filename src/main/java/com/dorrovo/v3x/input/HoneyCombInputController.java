/*
 * Turns Android gamepad key and joystick events into indexed button and axis updates on a
 * GamepadOutput. isSupported must run first, because it chooses and loads the shared static key
 * map that onKeyEvent looks key codes up in. Key events are kept only from gamepad or joystick
 * sources, and pressedKeys makes a held key send 1 just once. Joystick moves send three X/Y pairs
 * scaled to 0..65534. As an activity lifecycle callback it centres the axes and releases buttons 0
 * to 16 on pause, so output must be set before any event or pause arrives.
 */
package com.dorrovo.v3x.input;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dorrovo.v3x.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class HoneyCombInputController extends LifecycleCallbackBase {

    /**
     * Maps key code to button index. It is shared by all instances and replaced each time
     * isSupported chooses a map.
     */
    private static SparseIntArray keyMap = null;

    /**
     * Device names accepted before Android 4.3; List.contains compares whole names with equals,
     * not substrings.
     */
    private static final List<String> controllerNames = Arrays.asList(new String[]{"NVIDIA Corporation NVIDIA Controller", "Broadcom Bluetooth HID", "WikiPad Controller", "Sony PLAYSTATION(R)3 Controller.", "EI-GP20", "Gamepad"});
    private static final List<String> wirelessControllerNames = Arrays.asList(new String[]{"Sony Computer Entertainment Wireless Controller"});

    public GamepadOutput output;
    private int counter = 0;
    /**
     * Key codes currently held down, used to drop repeated ACTION_DOWN events while a key stays
     * held.
     */
    private ArrayList<Integer> pressedKeys = new ArrayList<>();
    private boolean enabled = false;
    private boolean active = false;

    /**
     * Map that isSupported loads for a PLAYSTATION(R)3 device. It has 15 entries and sends nothing
     * to buttons 15 and 16.
     */
    private static void loadPs3KeyMap() {
        keyMap = new SparseIntArray(17);
        keyMap.put(292, 4);
        keyMap.put(294, 5);
        keyMap.put(295, 6);
        keyMap.put(293, 7);
        keyMap.put(301, 0);
        keyMap.put(302, 3);
        keyMap.put(300, 1);
        keyMap.put(303, 2);
        keyMap.put(298, 11);
        keyMap.put(299, 13);
        keyMap.put(296, 12);
        keyMap.put(297, 14);
        keyMap.put(288, 9);
        keyMap.put(290, 8);
        keyMap.put(720, 10);
    }

    /**
     * Both SELECT and MENU map to button 9, so either key drives the same button. Indexes 0 to 16
     * are all used.
     */
    private static void loadDefaultKeyMap() {
        keyMap = new SparseIntArray(17);
        keyMap.put(KeyEvent.KEYCODE_DPAD_UP, 4);
        keyMap.put(KeyEvent.KEYCODE_DPAD_DOWN, 5);
        keyMap.put(KeyEvent.KEYCODE_DPAD_LEFT, 6);
        keyMap.put(KeyEvent.KEYCODE_DPAD_RIGHT, 7);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_Y, 0);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_B, 1);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_A, 2);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_X, 3);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_L1, 11);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_L2, 12);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_R1, 13);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_R2, 14);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBR, 15);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_THUMBL, 16);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_START, 8);
        keyMap.put(KeyEvent.KEYCODE_BUTTON_SELECT, 9);
        keyMap.put(KeyEvent.KEYCODE_MENU, 9);
        keyMap.put(KeyEvent.KEYCODE_DPAD_CENTER, 10);
    }

    /**
     * Before API 18 the first attached device whose name is in controllerNames decides the map and
     * makes this return true; if none matches it returns false and leaves keyMap as it was. From
     * API 18 on it loads the default map and returns true without looking at devices.
     */
    public static boolean isSupported() {
        int[] deviceIds = InputDevice.getDeviceIds();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            for (int deviceId : deviceIds) {
                InputDevice inputDevice = InputDevice.getDevice(deviceId);
                // getDevice can return null for an id whose device went away after getDeviceIds.
                if (inputDevice != null && controllerNames.contains(inputDevice.getName())) {
                    Logger.v("HoneyCombInputController", inputDevice.getName() + " : Valid game controller (pre-4.3)");
                    if (inputDevice.getName().contains("PLAYSTATION(R)3")) {
                        loadPs3KeyMap();
                    } else {
                        loadDefaultKeyMap();
                    }
                    return true;
                }
            }
        } else {
            loadDefaultKeyMap();
            return true;
        }
        return false;
    }

    /**
     * Maps an axis reading in -1..1 onto 0..65534: -1 gives 0, 0 gives 32767, 1 gives 65534, and
     * 0.5 gives 49150 once the cast truncates 49150.5.
     */
    private int toAxisValue(double value) {
        final double maxValue = 1.0; // max controller value
        return (int) ((maxValue + value) * Short.MAX_VALUE);
    }

    /**
     * The test needs every bit of a source constant, not just a shared one; a keyboard shares the
     * button class bit with SOURCE_GAMEPAD and would pass an any-bit test.
     */
    private static boolean isFromGamepad(InputEvent event) {
        int source = event.getSource();
        return (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * A gamepad key found in the key map sets its button: 1 when first pressed, 0 on release.
     */
    public void onKeyEvent(KeyEvent event) {
        // -1 marks an unmapped key code. keyMap is null until isSupported has loaded it.
        int index = keyMap.get(event.getKeyCode(), -1);
        if (index < 0 || !isFromGamepad(event))
            return;
        // Boxing to Integer makes pressedKeys.remove take the object overload; an int would be
        // read as a list position.
        Integer key = event.getKeyCode();
        // Release sends 0 even for a key not recorded as held. Other actions, such as
        // ACTION_MULTIPLE, send nothing.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            pressedKeys.remove(key);
            output.setButtonState(index, 0);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && !pressedKeys.contains(key)) {
            pressedKeys.add(key);
            output.setButtonState(index, 1);
        }
    }

    /**
     * Joystick motion sets the three axis pairs that onActivityPaused resets: left stick X/Y,
     * right stick Z/RZ and hat X/Y.
     */
    public boolean onMotionEvent(MotionEvent event) {
        // Returning false leaves non-gamepad and non-move events for the caller to handle
        // elsewhere.
        if (!isFromGamepad(event) || event.getAction() != MotionEvent.ACTION_MOVE)
            return false;
        // getAxisValue reads 0 for an axis the device lacks, so that pair reports the centre value
        // 32767.
        output.setAxisValues(0, toAxisValue(event.getAxisValue(MotionEvent.AXIS_X)), toAxisValue(event.getAxisValue(MotionEvent.AXIS_Y)));
        output.setAxisValues(1, toAxisValue(event.getAxisValue(MotionEvent.AXIS_Z)), toAxisValue(event.getAxisValue(MotionEvent.AXIS_RZ)));
        output.setAxisValues(2, toAxisValue(event.getAxisValue(MotionEvent.AXIS_HAT_X)), toAxisValue(event.getAxisValue(MotionEvent.AXIS_HAT_Y)));
        return true;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // reset values
        for (int i = 0; i < 3; i++) {
            // toAxisValue(0.0) is 32767, the same centre value onMotionEvent sends for a stick at
            // rest.
            output.setAxisValues(i, toAxisValue(0.0), toAxisValue(0.0));
        }
        // 17 covers button indexes 0 to 16, the range the default key map uses.
        for (int i = 0; i < 17; i++) {
            output.setButtonState(i, 0);
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
