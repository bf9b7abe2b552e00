/*
 * Checks device discovery under Robolectric, from bonded Bluetooth devices and registered input
 * devices to the transports a scan reports. It grants the connect permission, enables the shadow
 * adapter, bonds three named devices and registers five input devices. It then scans through the
 * service from DeviceProvider and compares every transport found, in order, with one Bluetooth
 * connection and two HID devices. The expected list leaves out the other bonded names, the gamepad
 * that is also a touchscreen, the joystick and the non-alphabetic keyboard. Last, it opens and
 * closes a connection on one transport and checks that the BLE factory rejects bad URLs.
 */
package com.ixrilia.bluetooth;

import static android.view.InputDevice.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceSearchTest {

  @Test
  public void listsBondedIxriliaDevicesAndHidInputs() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    Set<BluetoothDevice> bonded = new LinkedHashSet<>();
    // Address and name alternate, so the loop below steps by two; of the three names, only the
    // first is expected among the results.
    String[] devices = {"00:11:22:33:44:55", "Ixrilia JS1", "00:11:22:AA:BB:CC", "My Ixrilia",
        "00:11:22:DD:EE:FF", " "};
    for (int i = 0; i < devices.length; i += 2) {
      BluetoothDevice d = adapter.getRemoteDevice(devices[i]);
      shadowOf(d).setName(devices[i + 1]);
      bonded.add(d);
    }
    shadowOf(adapter).setBondedDevices(bonded);
    InputManager im = app.getSystemService(InputManager.class);
    addInput(im, 7, "Pad", SOURCE_GAMEPAD, 0);
    // A gamepad that is also a touchscreen is expected to be dropped, while Pad, a gamepad alone,
    // is kept.
    addInput(im, 8, "Tablet", SOURCE_GAMEPAD | SOURCE_TOUCHSCREEN, 0);
    // This has the bonded device's name but a joystick source, and no HID device is expected for
    // it.
    addInput(im, 9, "Ixrilia JS1", SOURCE_JOYSTICK, 0);
    addInput(im, 10, "Keys", SOURCE_KEYBOARD, KEYBOARD_TYPE_ALPHABETIC);
    addInput(im, 11, "Volume", SOURCE_KEYBOARD, KEYBOARD_TYPE_NON_ALPHABETIC);

    DeviceService service = DeviceProvider.getService();
    assertTrue(service instanceof DefaultDeviceSearch);
    // The null listener is added on purpose, and the scan below must still finish without
    // throwing.
    service.addListener(null);
    service.scan();
    // The scan must be over when scan returns, so the transports can be read at once.
    assertFalse(service.isScanning());
    List<String> found = new ArrayList<>();
    // For 00:11:22:33:44:55 the URL drops the colons to 001122334455 and the label appends the
    // last six digits, 334455; a HID name ends in its input id, as Pad(7).
    for (Transport t : service.getTransports()) {
      found.add(t.getClass().getSimpleName() + " " + t.getName() + " " + t.getAddress());
    }
    // BluetoothConnection gives its URL as name and its label as address.
    assertEquals(List.of("BluetoothConnection btspp://001122334455:1;authenticate=false;"
        + "encrypt=false;master=false Ixrilia JS1(334455)", "HidDevice Pad(7) hid://gamepad/",
        "HidDevice Keys(10) hid://keyboard/"), found);

    DeviceConnection cnn = new DeviceConnection();
    // Index 1 is Pad(7), the first HID transport in the order asserted above.
    cnn.open(service.getTransports().get(1));
    assertTrue(cnn.isOpen());
    cnn.close();
    assertFalse(cnn.isOpen());

    // The transport factory has none for a short or malformed URL.
    assertNull(BleTransportFactory.createTransport("bt", "Ixrilia JS1"));
    // Its twelfth address character, G, is not a hex digit.
    assertNull(BleTransportFactory.createTransport("btspp://00112233445G:1", "Ixrilia JS1"));
  }

  private static void addInput(InputManager im, int id, String name, int sources, int keyboard) {
    // The device goes to the shadow InputManager, so later queries of that manager return it.
    shadowOf(im).addInputDevice(new InputDevice.Builder().setId(id).setName(name)
        .setSources(sources).setKeyboardType(keyboard).build());
  }
}
