package com.ixrilia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import com.ixrilia.app.AppContext;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bluetooth SPP (RFCOMM) transport.
 */
class BluetoothConnection
        implements
        Transport
{
    /* ************************************************************************ */
    /* Constants                                                                */
    /* ************************************************************************ */

    private static final String TAG =
            BluetoothConnection.class.getSimpleName();

    /* Minimum delay between a disconnect and the next connect to the same device */
    private static final long RETRY_DELAY =
            5000;

    /* ************************************************************************ */
    /* Fields                                                                   */
    /* ************************************************************************ */

    /** Device address */
    private String name, address;

    /** BluetoothDevice */
    private BluetoothDevice device;

    /** Streams */
    private OutputStream outputStream;

    /** The socket */
    private volatile BluetoothSocket socket;

    /** Input stream */
    private DataInputStream inputStream;

    /** Disconnect timestamps by device address */
    private final static ConcurrentHashMap<String, Long> lastDisconnectTimes =
            new ConcurrentHashMap<String, Long>(1);

    /** Use insecure connect? */
    private static boolean useInsecure =
            false;

    /** Legacy mode? */
    private static boolean legacyMode =
            false;

    /** Passed in parameter to determine the type of connection to make */
    private static int connectMethod =
            0;

    /**
     * Null on a device without Bluetooth. getRemoteDevice then throws NullPointerException, which
     * connect turns into an IOException.
     */
    private BluetoothAdapter adapter;

    /* ************************************************************************ */
    /* Constructors                                                             */
    /* ************************************************************************ */

    /**
     * Creates a connection.
     */
    BluetoothConnection(String name, String address)
    {
        this.name =
                name;

        /* Device address */
        this.address =
                address;

        /* Get default bluetooth adapter */
        adapter =
                DeviceSearchFactory.getBluetoothAdapter();
    }

    /* ************************************************************************ */
    /* Message handling                                                         */
    /* ************************************************************************ */

    /**
     * Gets remote BluetoothDevice.
     * 
     * @return Bluetooth deivce
     * @exception IOException Thrown if Bluetooth is disabled or no device is found
     */
    private BluetoothDevice getRemoteDevice() throws IOException
    {
        /* Remote device handle */
        BluetoothDevice remote =
                null;

        if (address != null) {

            // A plain hardware address is taken as it is; an SPP URL gives its 12 address digits.
            String sub =
                    address.replace(":", "");

            if (isSppUrl(address)) {
                sub =
                        address.substring("btspp:".length() + 2, "btspp:".length() + 2 + 12);
            }

            /* Convert data */
            StringBuffer addr =
                    new StringBuffer();
            for (int k = 0; k < 6; k++) {
                addr.append(sub.substring(k * 2, k * 2 + 2));
                if (k < 5) {
                    addr.append(":");
                }
            }

            /* Still available? */
            if (adapter.isEnabled() == false) {
                throw new IOException();
            }

            /* Connect */
            remote =
                    adapter.getRemoteDevice(addr.toString().toUpperCase());
        }

        // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
        // connect rethrows as IOException.
        if (remote == null) {
            throw new IOException();
        }

        return remote;
    }

    /**
     * Returns address.
     * 
     * @return Device address
     */
    @Override
    public String getName()
    {
        return address;
    }

    /**
     * Returns <code>true</code> if Given device address is SPP url.
     * 
     * @param url
     * @return <code>true</code> if is SPP url false otherwise
     */
    private boolean isSppUrl(String url)
    {
        boolean b =
                true;

        // Case-insensitive prefix test. Only the "btspp:" scheme is checked, not the rest of the
        // URL.
        if (url == null || url.length() < "btspp:".length()) {
            b =
                    false;
        } else {
            if (!(url.substring(0, "btspp:".length())
                    .equalsIgnoreCase("btspp:"))) {
                b =
                        false;
            }
        }

        return b;
    }

    /* ************************************************************************ */
    /* Transport methods                                                        */
    /* ************************************************************************ */

    @Override
    public void connect() throws IOException
    {
        // One socket per instance; disconnect must run before connecting again.
        if (socket != null) {
            throw new IOException("illegal state");
        }

        if (getName() == null) {
            throw new IOException("illegal argument");
        }

        // The device is resolved once and kept for later reconnects.
        if (device == null) {

            try {
                device =
                        getRemoteDevice();
            } catch (SecurityException se) {
                throw se;
            } catch (RuntimeException re) {
                throw new IOException("failed:" + re.getMessage());
            }
            if (device == null) {
                throw new IOException();
            }
        }

        Iterator<Map.Entry<String, Long>> iter =
                lastDisconnectTimes.entrySet().iterator();

        final long time =
                SystemClock.elapsedRealtime();

        // Entries RETRY_DELAY or older no longer matter and are pruned, which keeps the shared map
        // from growing.
        while (iter.hasNext()) {
            if (time - iter.next().getValue() >= RETRY_DELAY) {
                iter.remove();
            }
        }

        Long ts =
                lastDisconnectTimes.get(device.getAddress());

        // A reconnect within RETRY_DELAY of this device's last disconnect sleeps out the
        // remainder: a disconnect 2000 ms ago means a 3000 ms sleep. This sleep is outside the try
        // below, so an interrupt surfaces as RuntimeException rather than IOException.
        if (ts != null) {
            long dt =
                    SystemClock.elapsedRealtime() - ts;

            if (dt < RETRY_DELAY) {
                try {
                    Log.i(TAG, "connect() wait for "
                            + (RETRY_DELAY - dt) + " sec to make sure bluetooth is stabled");

                    Thread.sleep(RETRY_DELAY - dt);

                } catch (InterruptedException e) {
                    throw new RuntimeException("interrupt:"
                            + e.getMessage());
                }
            }

            /* Remove this device */
            lastDisconnectTimes.remove(device.getAddress());
        }

        // From here on every RuntimeException closes the socket and is rethrown as IOException.
        // That includes a NullPointerException from a device without a name or from a null spp.
        // SecurityException is rethrown unchanged.
        try {

            /* Configure SPP */
            configure();

            /*
             * The UUID to use for connecting on the BT serial port device class interface
             */
            ParcelUuid spp =
                    null;

            // Exact name match. This model gets the standard SPP UUID only in insecure mode. Other
            // devices get the custom UUID unless they are in legacy secure mode. In all remaining
            // cases spp stays null.
            if (device.getName()
                    .compareTo("Ixrilia JS1 D") == 0) {

                if (useInsecure) {
                    spp =
                            new ParcelUuid(
                                    UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                }
            } else {
                if (useInsecure || !legacyMode) {
                    spp =
                            new ParcelUuid(
                                    UUID.fromString("8E1F0CF7-508F-4875-B62C-FBB67FD34812"));
                }
            }

            Log.i(TAG, "**** Connecting... ******");

            /* Connect attemps */
            int attempts =
                    0;

            /* Errors */
            IOException lastFailure =
                    null;

            /* Repeat until socket established */
            while (socket == null && attempts < 1) {
                // Exactly one attempt is made (attempts < 1), so this back-off is not reached.
                if (attempts > 0) {
                    try {
                        Thread.sleep(attempts * 1000);
                    } catch (InterruptedException e1) {
                        /* Ignored */
                    }
                }

                try {
                    Constructor<?> ctor;

                    try {
                        // Mode 5 uses the public secure API. Otherwise, insecure mode calls
                        // createInsecureRfcommSocketToServiceRecord by reflection, and secure mode
                        // builds the socket through the hidden BluetoothSocket constructor.
                        // Reflection failures become RuntimeException through the catches below.
                        if (connectMethod == 5) {
                            /* Create socket */
                            socket =
                                    device.createRfcommSocketToServiceRecord(spp.getUuid());
                        } else {
                            /* Create socket */
                            if (useInsecure) {
                                /* Insecure SDK >= 10 */
                                socket =
                                        (BluetoothSocket)
                                        device.getClass()
                                                .getMethod(
                                                        "createInsecureRfcommSocketToServiceRecord",
                                                        UUID.class)
                                                .invoke(device,
                                                        spp.getUuid());
                            } else {
                                /* Secure, via the hidden constructor */
                                int port =
                                        connectMethod ==
                                                4 ? -1 : 1;

                                // The parameter list must match the hidden constructor exactly, or
                                // NoSuchMethodException ends the attempt as a RuntimeException. port
                                // is -1 for connect-mode 4 and 1 for every other mode.
                                ctor =
                                        BluetoothSocket.class.getDeclaredConstructor(int.class,
                                                int.class,
                                                boolean.class,
                                                boolean.class,
                                                BluetoothDevice.class,
                                                int.class,
                                                ParcelUuid.class);

                                // Required because the constructor is not public.
                                ctor.setAccessible(true);

                                /* Connect by the reflection */
                                socket =
                                        (BluetoothSocket)
                                        ctor.newInstance(BluetoothSocket.TYPE_RFCOMM,
                                                -1,
                                                false,
                                                true,
                                                device,
                                                port,
                                                spp);
                            }
                        }
                    } catch (InvocationTargetException e1) {
                        // Only an IOException cause keeps its type, so it is handled below as a
                        // failed attempt. The sibling catch(Exception) does not see exceptions
                        // thrown from this block.
                        Throwable cause =
                                e1.getCause();

                        if (cause != null) {
                            if (cause instanceof IOException) {
                                throw new IOException("sock: " +
                                        cause.getMessage());
                            } else {
                                throw new RuntimeException("sock: " +
                                        e1.getMessage());
                            }
                        } else {
                            throw new RuntimeException("sock: " +
                                    e1.getMessage());
                        }
                    } catch (Exception e3) {
                        throw new RuntimeException("sock: " +
                                e3.getMessage());
                    }

                    /* Discovery already running? */
                    if (adapter.isDiscovering()) {
                        /* Only 1 discovery at a time */
                        adapter.cancelDiscovery();
                    }

                    /* Connect socket */
                    socket.connect();

                    /* Output stream */
                    outputStream =
                            socket.getOutputStream();

                    /* Input stream */
                    inputStream =
                            new DataInputStream(
                                    socket.getInputStream());

                    Log.i(TAG, "**** Connected. ******");

                } catch (IOException ioe) {
                    // The failure is kept for the final message. closeQuietly resets socket to
                    // null, which the loop condition tests.
                    lastFailure =
                            ioe;

                    closeQuietly();
                }

                attempts++;
            }

            // The message of the last failure is used if non-empty, otherwise the generic "connect
            // failed".
            if (socket == null) {
                Log.i(TAG, "**** Connect failed. ******");
                if (lastFailure != null) {
                    String msg =
                            lastFailure.getMessage();
                    if (msg != null && msg.length() > 0) {
                        throw new IOException(msg);
                    }
                }

                throw new IOException("connect failed");
            }

        } catch (IllegalArgumentException iae) {
            closeQuietly();

            throw new IOException("failed:" + iae.getMessage());
        } catch (SecurityException se) {
            closeQuietly();

            throw se;
        } catch (RuntimeException re) {
            closeQuietly();

            throw new IOException("failed:" + re.getMessage());
        }
    }

    /**
     * Disconnects from the device.
     */
    @Override
    public void disconnect()
    {
        /* Already disconnected? */
        if (socket != null) {
            // closeStreams nulls every field even when a close fails. The failure is rethrown
            // unchecked, and then no disconnect time is recorded.
            try {
                closeStreams();
            } catch (IOException e) {
                throw BluetoothConnection.<RuntimeException>sneakyThrow(e);
            }

            /* Update this time stamp */
            lastDisconnectTimes.put(device.getAddress(), SystemClock.elapsedRealtime());
        }
    }

    /**
     * Returns connection state.
     * 
     * @return <code>true</code> is the device is connected.
     */
    @Override
    public boolean isConnected()
    {
        // closeStreams sets socket to null, so this turns false after a disconnect or a failed
        // connect.
        return socket != null;
    }

    /**
     * Returns the display name.
     * 
     * @return device display name
     */
    @Override
    public String getAddress()
    {
        return name;
    }

    /**
     * Returns TRUE if transport is Write only.
     * 
     * @return TRUE If current Transport is capable of WRITE only.
     */
    @Override
    public boolean isWritable()
    {
        return false;
    }

    /**
     * This transport does not push data. setCallback always fails, and data is taken through read
     * instead.
     */
    @Override
    public void setCallback(Callback callback) throws IOException
    {
        throw new IOException();
    }

    /**
     * Receives message from the device. The size of passed data may be resized.
     * 
     * @return Ixrilia message.
     * @exception IOException Thrown if message cannot be read
     */
    @Override
    public byte[] read(byte[] data) throws IOException
    {
        return readPacket(data);
    }

    /**
     * Sends message to the device.
     * 
     * @param bytes
     * @exception IOException Thrown if data cannot be send.
     */
    @Override
    public void write(byte[] bytes) throws IOException
    {
        writeBytes(bytes);
    }

    /* ************************************************************************ */
    /* Private methods                                                          */
    /* ************************************************************************ */

    /**
     * Reads packet from the socket with the bytes in the buffer
     * 
     * @param buffer The buffer to use while reading. If the buffer is too small a new buffer of the
     *            correct size will be returned.
     * @return The packet read.
     * @throws IOException
     */
    private byte[] readPacket(byte[] buffer) throws IOException
    {
        // Packet format is one length byte (0 to 255 after masking) followed by that many bytes.
        // The result holds the length in [0] and the payload in [1..len]; for example, length byte
        // 3 gives {3, b1, b2, b3}.
        byte[] lenbuf =
                new byte[1];

        // The stream ending before a length byte ends the connection.
        if (inputStream.read(lenbuf) < 0) {
            throw new EOFException();
        }

        int len =
                lenbuf[0] & 0xff;

        if (len < 0) {
            buffer =
                    null;

        } else {
            // The caller's buffer is reused when it has room for len + 1 bytes, so it may be
            // longer than the packet; buffer[0] gives the valid length.
            if (buffer == null || buffer.length < len +
                    1) {
                buffer =
                        new byte[len +
                                1];

            }

            if (socket != null) {
                // readFully blocks until len bytes arrive and throws EOFException if the stream
                // ends first.
                inputStream.readFully(buffer, 1, len);
            }

            buffer[0] =
                    (byte) len;
        }

        return buffer;
    }

    /**
     * Closes streams, then rethrows the last close failure if any.
     */
    private void closeStreams() throws IOException
    {
        // Closes input, then output, then socket, and each close is tried even if an earlier one
        // failed. The last failure is thrown after all three. The fields are nulled regardless.
        IOException failed =
                null;

        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                failed =
                        e;

                failed.printStackTrace();
            }
            inputStream =
                    null;
        }

        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                failed =
                        e;

                failed.printStackTrace();
            }
            outputStream =
                    null;
        }

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                failed =
                        e;

                failed.printStackTrace();
            }
            socket =
                    null;
        }

        if (failed != null) {
            throw failed;
        }
    }

    /**
     * Closes sockets and streams, ignoring all thrown errors.
     */
    private void closeQuietly()
    {
        // Used on connect failure paths, where the original exception matters more than a close
        // error.
        try {
            closeStreams();
        } catch (IOException ioex) {
            Log.i(TAG, "cleanup failed", ioex);
        }
    }

    /**
     * Sends message to the device.
     * 
     * @param bytes
     * @exception IOException Thrown if data cannot be send.
     */
    private void writeBytes(final byte[] bytes) throws IOException
    {
        outputStream.write(bytes);
    }

    /* ************************************************************************ */
    /* Static Methods                                                           */
    /* ************************************************************************ */

    /**
     * Reads the connect mode preference and derives the connection flags.
     */
    static final void configure()
    {
        // legacyMode, connectMethod and useInsecure are static. Each configure call therefore
        // resets them for every connection in the process, not only this one.
        legacyMode =
                false;

        // -1 (unset) and -2 (read error) fall through the switch to the defaults: method 0, not
        // legacy.
        connectMethod =
                AppContext.getPreferenceInt("connect-mode");

        Log.i(TAG, "CONNECT-METHOD: " +
                connectMethod);

        /* Set default */
        int method =
                0;

        /* Switch on configuration */
        switch (connectMethod) {
        // Mode table: 1 and 5 give method 0, 2 and 4 give method 1, and 3 gives method 1 in legacy
        // mode. connectMethod itself is kept for the checks of 4 and 5 in connect.
        case 1:
            legacyMode =
                    false;

            method =
                    0;

            break;
        case 2:
            legacyMode =
                    false;

            method =
                    1;

            break;
        case 3:
            legacyMode =
                    true;

            method =
                    1;

            break;
        case 4:
            legacyMode =
                    false;

            method =
                    1;

            break;
        case 5:
            legacyMode =
                    false;

            method =
                    0;

            break;
        }

        /* Validate */
        if (legacyMode == true &&
                method == 0) {
            Log.e(TAG, "Failed configuration.");

            throw new RuntimeException("illegal mode");

        } else {

            /* SDK 10 and later */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 &&
                    method == 0) {
                /* Use Insecure */
                useInsecure =
                        true;

            } else {

                // Insecure follows from method 0 on SDK 10 or later. For example, mode 1 on SDK 16
                // is insecure, mode 2 is secure, and any mode on SDK 9 is secure.
                useInsecure =
                        false;
            }
        }
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Erasure makes the cast to T unchecked, so a checked exception escapes methods that lack
        // a throws clause. The return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
