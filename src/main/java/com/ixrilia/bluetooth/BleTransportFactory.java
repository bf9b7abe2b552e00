/*
 * Chooses a Bluetooth LE implementation for the running device and builds a transport for a
 * "btspp:" URL. detectVariant probes for add-on classes by name once and keeps the answer in a
 * static field. createTransport parses the hardware address out of the URL and asks the adapter
 * for the remote device. It then loads the class chosen by the variant and calls its
 * three-argument constructor through reflection. Every failure on that path ends in a null result
 * rather than an exception.
 */
package com.ixrilia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

class BleTransportFactory {

  static enum BleVariant {
    UNKNOWN, MOTOROLA_ICS, MOTOROLA_GB, SAMSUNG, HTC, STANDARD_ANDROID
  }

  /**
   * Stays UNKNOWN only until the first detectVariant call, because every path through that call
   * stores one of the other values.
   */
  private static BleVariant detectedVariant = BleVariant.UNKNOWN;

  static final BleVariant detectVariant() {
    if (detectedVariant == BleVariant.UNKNOWN) {
      try {
        Class.forName("com.motorola.bluetoothle.BluetoothGatt");
        // The first probe needs the first add-on class, a GattService class with both
        // discoverCharacteristics and getCharacteristics, and ICS or later; any miss falls through
        // to the second probe.
        try {
          Class<?> gattServiceClass = Class.forName("android.bluetooth.BluetoothGattService");
          try {
            gattServiceClass.getDeclaredMethod("discoverCharacteristics");
            try {
              gattServiceClass.getDeclaredMethod("getCharacteristics");
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Log.i("BLE", "FOUND MOTOROLA ICS ADD-ON SDK");
                return (detectedVariant = BleVariant.MOTOROLA_ICS);
              }
            } catch (NoSuchMethodException e1) {
              // method not available
            }
          } catch (NoSuchMethodException e1) {
            // Motorola dev kit did not define ICS features.
          }
        } catch (ClassNotFoundException e1) {
          // Motorola dev kit not present on this device.
        }
        // Reached when the first probe did not return; this variant needs two more classes and a
        // platform level of exactly GINGERBREAD_MR1, otherwise detection moves on to the third
        // check.
        try {
          Class.forName("android.server.BluetoothGattService");
          Class.forName("com.motorola.bluetoothle.IBluetoothGattCallback");
          if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
            Log.i("BLE", "FOUND MOTOROLA GB ADD-ON SDK");
            return (detectedVariant = BleVariant.MOTOROLA_GB);
          }
        } catch (ClassNotFoundException e1) {
          // no gingerbread
        }
      } catch (ClassNotFoundException e) {
        // Motorola dev kit not present on this device.
      }
      // Also reached when the first add-on class is absent; without this profile class the result
      // is STANDARD_ANDROID, for which createTransport builds nothing.
      try {
        Class.forName("com.samsung.bluetoothle.BluetoothLEClientProfile");
        Log.i("BLE", "FOUND SAMSUNG BLUETOOTH LE");
        return (detectedVariant = BleVariant.SAMSUNG);
      } catch (ClassNotFoundException e) {
        Log.i("BLE", "Not found low energy module.");
        return (detectedVariant = BleVariant.STANDARD_ANDROID);
      }
    }
    return detectedVariant;
  }

  /**
   * Returns null for a null URL, a missing "btspp:" prefix, a missing or disabled adapter, an
   * invalid address, or an unusable variant.
   */
  public static Transport createTransport(String url, String name) {
    AbstractTransport result = null;
    final String IGNORE_PREFIX = "btspp:";
    if (url != null) {
      if (url.regionMatches(true, 0, IGNORE_PREFIX, 0, IGNORE_PREFIX.length())) {
        BluetoothAdapter adapter = DeviceSearchFactory.getBluetoothAdapter();
        if (adapter != null && adapter.isEnabled()) {
          String address = null;
          try {
            final String addrString =
                url.substring(IGNORE_PREFIX.length() + 2, IGNORE_PREFIX.length() + 2 + 12);
            final int ADDR_SZ = 6;
            final int octLen = 2;
            StringBuffer addr = new StringBuffer();
            for (int octet = 0; octet < ADDR_SZ; ++octet) {
              addr.append(addrString.substring(octet * octLen, octet * octLen + octLen));
              if (octet < (ADDR_SZ - 1)) {
                addr.append(":");
              }
            }
            // Upper case is needed because checkBluetoothAddress accepts only upper-case hex
            // digits.
            address = addr.toString().toUpperCase();
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (address != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            BluetoothDevice device = adapter.getRemoteDevice(address);
            if (device != null) {
              try {
                Class<?> gattClass = null;
                // STANDARD_ANDROID falls to default, which leaves gattClass null, so the result
                // stays null.
                switch (detectVariant()) {
                  case MOTOROLA_ICS:
                    gattClass = Class.forName("com.ixrilia.bluetooth.GattTransport");
                    break;
                  case MOTOROLA_GB:
                    gattClass = Class.forName("com.ixrilia.zc.t");
                    break;
                  case SAMSUNG:
                    gattClass = Class.forName("com.ixrilia.zc.u");
                    break;
                  default:
                    break;
                }
                if (gattClass != null) {
                  // Each implementation class must declare a (BluetoothDevice, String, String)
                  // constructor. It receives the device, the full URL and the name. Construction
                  // failures are logged, and null is returned.
                  Constructor<?> c =
                      gattClass.getDeclaredConstructor(BluetoothDevice.class, String.class,
                          String.class);
                  // A class that does not extend AbstractTransport makes this cast throw
                  // ClassCastException, and the general catch logs it.
                  result = (AbstractTransport) c.newInstance(device, url, name);
                  Log.i("BLE", "Created:" + result);
                }
              } catch (InvocationTargetException e) {
                // The constructor's own exception arrives wrapped, so its cause is what gets
                // logged.
                Log.w("BLE", "Transport not created", e.getCause());
              } catch (Exception e) {
                Log.w("BLE", "Transport not created", e);
              }
            }
          }
        }
      }
    }
    return result;
  }
}
