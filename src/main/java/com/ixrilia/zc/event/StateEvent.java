/*
 * Holds one int that getState returns unchanged; the listener method it reaches decides what it
 * means.
 */
package com.ixrilia.zc.event;

import java.util.EventObject;

/**
 * Carries a device state, or an error code for errorOccurred.
 */
public class StateEvent extends EventObject {

  private final int state;

  public StateEvent(Object source, int state) {
    super(source);
    this.state = state;
  }

  public int getState() {
    return state;
  }
}
