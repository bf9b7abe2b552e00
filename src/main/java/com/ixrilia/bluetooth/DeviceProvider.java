package com.ixrilia.bluetooth;

import android.util.Log;

/**
 * Provides access to Ixrilia devices through the device factory of the current platform.
 *
 */
public final class DeviceProvider {

  private static DeviceFactory factory;

  /**
   * Get the <code>DeviceService</code> of the device factory of the current platform.
   *
   * @return the device service of the platform's device factory
   */
  public static DeviceService getService() {
    return resolveFactory().getService();
  }

  /**
   * Factories are tried in order: Android, BlackBerry, JSR82. The first one that can be created is
   * cached. Any exception moves on to the next, and only a JSR82 failure propagates, wrapped in
   * RuntimeException.
   */
  private static DeviceFactory resolveFactory() {
    if (factory == null) {
      /*
       * try the Android, BlackBerry and JSR82 factories in turn
       */
      try {
        factory = createAndroidFactory();
        return factory;
      } catch (Exception e) {
        Log.i("IDeviceFactory", "not Android");
      }

      try {
        factory = createBlackBerryFactory();
        return factory;
      } catch (Exception e) {
        Log.i("IDeviceFactory", "not BlackBerry");
      }

      try {
        factory = createJsr82Factory();
        return factory;
      } catch (Exception e1) {
        throw new RuntimeException(e1);
      }
    }
    return factory;
  }
  /**
   * Determine if the current platform is a BlackBerry or not.
   *
   * @return <code>true</code> if and only if this library is running on a BlackBerry, otherwise
   * <code>false</code>
   */
  static boolean isBlackBerry() {
    // Only checks whether the class can be loaded; the device is never queried.
    try {
      Class.forName("net.rim.device.api.system.Device");
      return true;
    } catch (ClassNotFoundException e) {
      // Not a BB device.
    }
    return false;
  }

  private static DeviceFactory createAndroidFactory() throws ClassNotFoundException,
      IllegalAccessException, InstantiationException {
    // Do all the classname fumbling as a String as we need to get an exception
    // if the class is not available.
    String className = "com.ixrilia.bluetooth.DeviceSearchFactory";
    // newInstance needs an accessible no-argument constructor. A class that is not a DeviceFactory
    // fails the cast, and resolveFactory catches that like a missing class.
    return (DeviceFactory) Class.forName(className).newInstance();
  }

  private static DeviceFactory createBlackBerryFactory() throws ClassNotFoundException,
      IllegalAccessException, InstantiationException {
    // Do all the classname fumbling as a String as we need to get an exception
    // if the class is not available.
    String className = "com.ixrilia.zc.BbDeviceFactory";
    return (DeviceFactory) Class.forName(className).newInstance();
  }

  private static DeviceFactory createJsr82Factory() throws ClassNotFoundException,
      IllegalAccessException, InstantiationException {
    // Do all the classname fumbling as a String as we need to get an exception
    // if the class is not available.
    String className = "com.ixrilia.zc.Jsr82DeviceFactory";
    return (DeviceFactory) Class.forName(className).newInstance();
  }
}
