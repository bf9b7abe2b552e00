package com.ixrilia.bluetooth;

/**
 * The base class of transports that can be bound to a <code>DeviceConnection</code>.
 * This package private class provides one method, <code>bind</code>, that
 * associates the connection with its transport instance. 
 */
abstract class AbstractTransport implements Transport {

    /**
     * DeviceConnection.open calls this before connect.
     */
    abstract void bind(DeviceConnection connection);
}
