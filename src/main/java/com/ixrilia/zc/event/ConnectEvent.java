/*
 * Carries nothing but its source; listeners learn of a new connection through connected.
 */
package com.ixrilia.zc.event;

import java.util.EventObject;

/**
 * Sent when a connection to a device is established.
 */
public class ConnectEvent extends EventObject {

  public ConnectEvent(Object source) {
    super(source);
  }
}
