/*
 * Reaches android.view.InputDevice and its MotionRange only through reflection, so this code loads
 * and runs on platform levels where those types or members are absent. The static constants,
 * getDeviceIds and getDevice work on the class itself, and getDevice is the only path to an
 * instance, which wraps the platform object. The instance getters forward to that object by method
 * name. Each failure is printed and turned into a neutral value: 0, null, an empty array or an
 * empty list.
 */
package com.ixrilia.bluetooth;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Compatibility class to wrap InputDevice thru reflection
 */
final class InputDeviceCompat {

  /**
   * Declared before the constants so that it is already loaded when their initializers run; if the
   * class is missing it is null, getField then throws inside lookupSourceConstant, and every
   * constant reads 0.
   */
  private static final Class<?> inputDeviceClass = loadClass("android.view.InputDevice");

  static final int SOURCE_CLASS_MASK = lookupSourceConstant("SOURCE_CLASS_MASK");
  static final int SOURCE_KEYBOARD = lookupSourceConstant("SOURCE_KEYBOARD");
  static final int SOURCE_TOUCHSCREEN = lookupSourceConstant("SOURCE_TOUCHSCREEN");
  static final int KEYBOARD_TYPE_ALPHABETIC =
      lookupSourceConstant("KEYBOARD_TYPE_ALPHABETIC");
  static final int SOURCE_GAMEPAD = lookupSourceConstant("SOURCE_GAMEPAD");
  static final int SOURCE_JOYSTICK = lookupSourceConstant("SOURCE_JOYSTICK");

  private Object device = null;

  private InputDeviceCompat(Object device) {
    this.device = device;
  }

  /**
   * Also used for KEYBOARD_TYPE_ALPHABETIC, which is not a source value; below GINGERBREAD it
   * returns 0 without any lookup.
   */
  private static int lookupSourceConstant(String name) {
    int result = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        Field field = inputDeviceClass.getField(name);
        result = field.getInt(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  static int[] getDeviceIds() {
    int[] result = new int[0];
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        Method method = inputDeviceClass.getMethod("getDeviceIds");
        // A static method, so invoke takes null as the receiver.
        result = (int[]) method.invoke(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  static InputDeviceCompat getDevice(int id) {
    InputDeviceCompat result = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      try {
        Method method = inputDeviceClass.getMethod("getDevice", int.class);
        // The platform's null for an unknown id is passed on as null rather than wrapped.
        Object dev = method.invoke(null, id);
        if (dev != null) {
          result = new InputDeviceCompat(dev);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  /**
   * No level check here or in the other instance getters, because instances come only from
   * getDevice, which already required GINGERBREAD.
   */
  int getSources() {
    int result = 0;
    try {
      Method method = inputDeviceClass.getMethod("getSources");
      // The method is looked up again on every call, and its int result arrives boxed as an
      // Integer.
      result = ((Integer) method.invoke(device)).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  int getId() {
    int result = 0;
    try {
      Method method = inputDeviceClass.getMethod("getId");
      result = ((Integer) method.invoke(device)).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  String getName() {
    String result = null;
    try {
      Method method = inputDeviceClass.getMethod("getName");
      result = (String) method.invoke(device);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  public int getKeyboardType() {
    int result = 0;
    try {
      Method method = inputDeviceClass.getMethod("getKeyboardType");
      result = ((Integer) method.invoke(device)).intValue();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return result;
  }

  List<MotionRange> getMotionRanges() {
    List<MotionRange> result = new ArrayList<MotionRange>();
    // Motion ranges need HONEYCOMB_MR1; below it the list is empty.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      try {
        Method method = inputDeviceClass.getMethod("getMotionRanges");
        List<?> androidResult = (List<?>) method.invoke(device);
        // A null list from the platform makes this loop throw, and the catch then returns an empty
        // list.
        for (Object androidRange : androidResult) {
          result.add(new MotionRange(androidRange));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }

  private static Class<?> loadClass(String name) {
    Class<?> result = null;
    try {
      result = Class.forName(name);
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return result;
  }

  static final class MotionRange {

    /**
     * Loaded when MotionRange is first initialized; if it is null, each getter falls back to 0.
     */
    private static final Class<?> motionRangeClass = loadClass("android.view.InputDevice$MotionRange");
    private Object rangeObject;

    private MotionRange(Object androidMotionRange) {
      this.rangeObject = androidMotionRange;
    }

    public int getAxis() {
      int result = 0;
      try {
        Method method = motionRangeClass.getMethod("getAxis");
        result = ((Integer) method.invoke(rangeObject)).intValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    public float getFlat() {
      float result = 0f;
      try {
        Method method = motionRangeClass.getMethod("getFlat");
        // The float result arrives boxed as a Float.
        result = ((Float) method.invoke(rangeObject)).floatValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    public float getMax() {
      float result = 0f;
      try {
        Method method = motionRangeClass.getMethod("getMax");
        result = ((Float) method.invoke(rangeObject)).floatValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

    public float getMin() {
      float result = 0f;
      try {
        Method method = motionRangeClass.getMethod("getMin");
        result = ((Float) method.invoke(rangeObject)).floatValue();
      } catch (Exception e) {
        e.printStackTrace();
      }
      return result;
    }

  }

}
