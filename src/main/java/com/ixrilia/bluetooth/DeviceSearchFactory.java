/*
 * Chooses and caches the DeviceService used for device discovery, and shares one BluetoothAdapter
 * among callers. getService probes the platform for five Bluetooth LE members by reflection; if
 * all are present it instantiates a class loaded by name, and otherwise, or on any failure, it
 * uses DefaultDeviceSearch. getBluetoothAdapter caches the default adapter in a volatile static
 * field; on a thread without a Looper it fetches it on the main thread and polls for up to about
 * ten seconds.
 */
package com.ixrilia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * device search factory
 */
class DeviceSearchFactory implements DeviceFactory
{
    /* ************************************************************************ */
    /* Constants                                                                */
    /* ************************************************************************ */

    private static final String TAG =
            DeviceSearchFactory.class.getSimpleName();

    /* ************************************************************************ */
    /* Static Fields                                                            */
    /* ************************************************************************ */

    private static volatile BluetoothAdapter adapter;

    /* ************************************************************************ */
    /* Fields                                                                   */
    /* ************************************************************************ */

    /** Device Search instance */
    private DeviceService search;

    /* ************************************************************************ */
    /* DeviceFactory methods                                                    */
    /* ************************************************************************ */

    /**
     * Returns os specific DeviceSearch object.
     * 
     * @return DeviceSearch object
     */
    @Override
    public DeviceService getService()
    {
        // The service is built once per factory instance and returned unchanged afterwards.
        if (search == null) {
            /* Check to see if the BLE APIS exist in the running JVM */
            boolean hasBleApis = false;

            try {
                // Each lookup names no parameter types, so it matches only a declared member of
                // that name taking no arguments; the first missing member skips the rest and
                // leaves hasBleApis false.
                BluetoothAdapter.class.getDeclaredMethod("startLeDiscovery");
                BluetoothDevice.class.getDeclaredMethod("getDeviceType");
                BluetoothDevice.class.getDeclaredMethod("getRemoteServicePaths");
                BluetoothDevice.class.getDeclaredMethod("getUuids");
                BluetoothDevice.class.getDeclaredField("DEVICE_TYPE_LE");

                hasBleApis = true;
            } catch (NoSuchMethodException nsme) {
                /* Ignored */
            } catch (NoSuchFieldException nsfe) {
                /* Ignored */
            } catch (SecurityException se) {
                /* Ignored */
            }

            if (hasBleApis) {

                try {
                    // Failures to find, construct or cast this class are thrown and end in the
                    // catch below, which falls back to DefaultDeviceSearch.
                    Class<?> clazz =
                            Class.forName("com.ixrilia.zc.v");

                    if (clazz != null) {
                        search =
                                (DeviceService)
                                clazz
                                .getDeclaredConstructor()
                                .newInstance();

                        Log.i(TAG, "SamsungLEDeviceSearch created.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();

                    search = new DefaultDeviceSearch();
                }
            }
            else {
                search = new DefaultDeviceSearch();
            }
        }

        return search;
    }

    /**
     * Gets bluetooth adapter object.
     * 
     * @return default bluetooth adapter, may be <code>null</code>
     */
    static BluetoothAdapter getBluetoothAdapter()
    {
        // A found adapter is cached for good; a null result, as on a device without Bluetooth, is
        // fetched again on the next call.
        if (adapter != null) {
            return adapter;
        }

        Looper mainLooper =
                Looper.getMainLooper();

        if (Looper.myLooper() == null) {
            /*
             * Without a looper on this thread, fetch the adapter on the main thread and wait
             * up to about 10 seconds for it.
             */
            Handler h = new Handler(mainLooper);

            // The ready flag is volatile so the main thread's write is seen by the polling thread;
            // adapter is assigned before it, so a true flag also makes the adapter visible.
            class Flag
            {
                public volatile boolean ready;
            }

            final Flag flag = new Flag();

            h.post(new Runnable() {

                @Override
                public void run()
                {
                    adapter = BluetoothAdapter.getDefaultAdapter();

                    flag.ready = true;
                }
            });

            int timeout = 1000;

            try {
                // Polls every 10 ms while counting timeout down from 1000, so at most 1000 sleeps,
                // about 10 seconds, before giving up.
                while (!flag.ready && timeout-- > 0)
                    Thread.sleep(10);

                // Checked again after the loop, so a runnable that finishes during the last sleep
                // still counts as success.
                if (!flag.ready) {
                    throw new RuntimeException("timeout");
                }
            } catch (InterruptedException e) {
                // Interruption ends the wait with an unchecked exception, even though the posted
                // runnable may still run.
                throw new RuntimeException(e);
            }
        } else {
            /* Normal path */
            adapter = BluetoothAdapter.getDefaultAdapter();
        }

        return adapter;
    }

}
