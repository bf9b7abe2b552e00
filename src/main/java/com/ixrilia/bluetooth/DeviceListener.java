package com.ixrilia.bluetooth;

/**
 * Listener for device events. This can be registered with the
 * {@code DeviceService} interface.
 * 
 *
 */
public interface DeviceListener {
}
