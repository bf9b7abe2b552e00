package com.ixrilia.bluetooth;

import java.util.Vector;

/**
 * Provides access to the set of Ixrilia devices for a particular platform.
 *
 */
public interface DeviceService {

    /**
     * Adds a device listener to this device service.
     * @param listener the new listener
     */
    void addListener(DeviceListener listener);
    
    /**
     * Scans for devices.
     */
    void scan();
    
    boolean isScanning();
    
    /**
     * DeviceConnection.open binds AbstractTransport instances directly and runs any other
     * transport through a worker.
     */
    Vector<Transport> getTransports();
    
}
