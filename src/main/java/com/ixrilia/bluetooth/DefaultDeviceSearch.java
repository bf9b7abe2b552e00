package com.ixrilia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.util.Log;

import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * default device searcher
 */
class DefaultDeviceSearch
        implements
        DeviceService
{
    /* ************************************************************************ */
    /* Fields                                                                   */
    /* ************************************************************************ */

    Set<BluetoothDevice> bondedDevices =
            null;

    /**
     * Replaced by each addListener call. It is null until the first call, so getTransports returns
     * null before then.
     */
    Vector<Transport> devices =
            null;

    BluetoothAdapter adapter =
            null;

    /**
     * Set true while bonded devices are walked and false when addListener returns. addListener
     * runs to completion on the caller's thread, so only another thread can observe true.
     */
    boolean discovering =
            false;

    /* ************************************************************************ */
    /* Constructors                                                             */
    /* ************************************************************************ */

    /**
     * Default constructor.
     * 
     */
    public DefaultDeviceSearch()
    {
        adapter = DeviceSearchFactory.getBluetoothAdapter();
    }

    /* ************************************************************************ */
    /* DeviceSearch methods                                                     */
    /* ************************************************************************ */

    /**
     * Adds listener to device discovery and starts discovery
     * 
     * @param l Listener
     */
    @Override
    public void addListener(DeviceListener l)
    {
        // The listener is not used. The search is synchronous and its result is read through
        // getTransports.
        Log.d("AndroidDeviceSearch",
                "Attempting to discover devices");

        /* Create a vector to hold discovered device addresses */
        devices = new Vector<Transport>();

        if (adapter != null) {
            /*
             * The adapter is null when Bluetooth is unavailable
             */
            bondedDevices =
                    adapter.getBondedDevices();

            Iterator<BluetoothDevice> i =
                    bondedDevices.iterator();

            while (i.hasNext()) {
                discovering =
                        true;

                BluetoothDevice d =
                        i.next();

                String name =
                        d.getAddress();

                String friendlyName =
                        d.getName();

                Log.d("AndroidDeviceSearch",
                        "friendlyName=" + friendlyName);

                // A blank or whitespace-only name counts as missing, and the MAC address is used
                // instead.
                if (friendlyName != null) {
                    friendlyName = friendlyName.trim();
                    if (friendlyName.length() <= 0) {
                        friendlyName = null;
                    }
                }
                name =
                        friendlyName != null ? friendlyName : name;
                // Only devices whose name, or address when unnamed, starts with "Ixrilia" are
                // listed.
                if (name.startsWith("Ixrilia")) {

                    String rawAddress =
                            d.getAddress().toLowerCase();

                    String SPP_PREFIX =
                            "btspp://";

                    String addressForLabel =
                            toSppUrl(rawAddress).substring(SPP_PREFIX.length() + 6, SPP_PREFIX.length() + 12)
                                    .toUpperCase();

                    /*
                     * Add device to Vector
                     */

                    name =
                            name + "(" + addressForLabel + ")";

                    /*
                     * Let the transport factory create a transport for this device.
                     */
                    Transport newDevice =
                            BleTransportFactory.createTransport(toSppUrl(rawAddress),
                                    name);

                    // The factory returns null when it has no transport for this device, and an
                    // SPP connection to the same URL is used then.
                    if (newDevice == null) {
                        /*
                         * Fall back to an SPP Bluetooth connection.
                         */
                        newDevice =
                                new BluetoothConnection(name,
                                        toSppUrl(rawAddress));
                    }

                    /* Add new Transport to collection */
                    devices.addElement(newDevice);
                }
            }
        }

        /*
         * Look for HID gamepads and keyboards.
         */
        int[] ids = InputDeviceCompat.getDeviceIds();

        for (int id : ids) {
            InputDeviceCompat device =
                    InputDeviceCompat.getDevice(id);

            if (device == null) {
                Log.i("AndroidDeviceSearch", "InputDevice for id="
                        + id + " not found");
                continue;
            }
            // The class bits are masked off so that only the device-specific source bits are
            // tested.
            int hidsources =
                    device.getSources()
                            &
                            ~InputDeviceCompat.SOURCE_CLASS_MASK;

            // Gamepads and joysticks qualify from SDK 12 on, unless they also report a
            // touchscreen. Otherwise only alphabetic keyboards are taken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1
                    &&
                    ((
                            InputDeviceCompat.SOURCE_GAMEPAD
                                    | InputDeviceCompat
                                            .SOURCE_JOYSTICK)
                            & hidsources) != 0 &&
                    (InputDeviceCompat.SOURCE_TOUCHSCREEN & hidsources) == 0) {
                String name =
                        device.getName();

                // Ixrilia-named input devices are not added here; the bonded-device pass above is
                // the one that lists Ixrilia names.
                if (!name.startsWith("Ixrilia")) {

                    devices.add(new HidDevice(
                            device.getId(),
                            name + "(" + device.getId() + ")",
                            "hid://gamepad/"));
                }
            } else if ((hidsources
                    & InputDeviceCompat.SOURCE_KEYBOARD) !=
                    0
                    && device.getKeyboardType()
                            == InputDeviceCompat
                                    .KEYBOARD_TYPE_ALPHABETIC
                    ) {
                String name =
                        device.getName();

                if (!name.startsWith("Ixrilia")) {

                    devices.add(new HidDevice(
                            device.getId(),
                            name + "(" + device.getId() + ")",
                            "hid://keyboard/"));
                }
            }
        }

        /* Set discovery state as false. */
        discovering =
                false;

    }

    /**
     * Converts Raw Bluetooth MAC Address to SPP URL
     * 
     * @param address Bluetooth MAC Address
     */
    String toSppUrl(String address)
    {
        // Expects a colon-separated address "AA:BB:CC:DD:EE:FF" and keeps 2 of every 3 characters,
        // so the input must be at least 17 characters long.
        StringBuffer buf =
                new StringBuffer();

        /* Collect the six address bytes without separators */
        for (int k = 0; k < 6; k++) {

            /* Output each byte of MAC Address */
            buf.append(address.subSequence(k * 3, k * 3 + 2));
        }

        return "btspp://" +
                buf.toString() +
                ":1;authenticate=false;encrypt=false;master=false";
    }

    /**
     * Returns discovered devices.
     * 
     * @return Vector<Transport> list of Transport objects.
     */
    @Override
    public Vector<Transport> getTransports()
    {
        return devices;
    }

    /**
     * Cancels device discovery; this implementation only logs the call.
     */
    @Override
    public void scan()
    {
        // This only logs; nothing is started or stopped.
        Log.d("AndroidDeviceSearch",
                "cancel()");
    }

    /**
     * Gets discovery state
     */
    @Override
    public boolean isScanning()
    {
        return discovering;
    }
}
