package com.ixrilia.bluetooth;

/**
 * Provides access to a <code>DeviceService</code> instance. 
 */
interface DeviceFactory {

    /**
     * DeviceProvider.getService delegates here on every call and does not cache the result.
     */
    DeviceService getService();
}
