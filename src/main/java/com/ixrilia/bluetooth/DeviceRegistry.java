package com.ixrilia.bluetooth;

import java.util.Vector;

/**
 * Holds transports in numbered slots and can be enabled or disabled.
 */
public interface DeviceRegistry {

    /**
     * Turns the registry on or off; isEnabled reports the current setting.
     */
    void setEnabled(boolean enable);
    
    boolean isEnabled();
    
    void setDevice(int slot, Transport transport);

    Transport getDevice(int slot);
    
    Vector<Transport> getDevices();
}
