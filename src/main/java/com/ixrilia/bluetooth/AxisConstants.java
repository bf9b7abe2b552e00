/*
 * Resolves the MotionEvent axis codes by name through reflection when the class is first
 * initialized, so this code also loads on platform levels that lack these fields; a code that
 * cannot be read stays 0.
 */
package com.ixrilia.bluetooth;

import android.os.Build;
import android.view.MotionEvent;

import java.lang.reflect.Field;

class AxisConstants {

  static final int axisX = readAxisConstant("AXIS_X");
  static final int axisY = readAxisConstant("AXIS_Y");
  static final int axisZ = readAxisConstant("AXIS_Z");
  static final int axisRz = readAxisConstant("AXIS_RZ");
  static final int axisHatX = readAxisConstant("AXIS_HAT_X");
  static final int axisHatY = readAxisConstant("AXIS_HAT_Y");
  static final int axisLTrigger = readAxisConstant("AXIS_LTRIGGER");
  static final int axisRTrigger = readAxisConstant("AXIS_RTRIGGER");

  private static int readAxisConstant(String name) {
    int result = 0;
    // Below HONEYCOMB_MR1 no lookup is tried, and the result is 0, as it is when getField or
    // getInt throws.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      try {
        Field field = MotionEvent.class.getField(name);
        result = field.getInt(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return result;
  }
}
