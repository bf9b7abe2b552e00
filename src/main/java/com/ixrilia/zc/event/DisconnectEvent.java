/*
 * Event telling listeners that a connection ended and, through unexpected, whether it ended
 * without an explicit close.
 */
package com.ixrilia.zc.event;

import java.util.EventObject;

/**
 * Sent when a connection ends.
 */
public class DisconnectEvent extends EventObject {

  private final boolean unexpected;

  public DisconnectEvent(Object source, boolean unexpected) {
    super(source);
    this.unexpected = unexpected;
  }

  /**
   * Returns true unless the connection was closed explicitly.
   */
  public boolean isUnexpected() {
    return unexpected;
  }
}
