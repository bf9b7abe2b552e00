/*
 * Callbacks for device state changes and error codes, both delivered as StateEvent.
 */
package com.ixrilia.zc.event;

import java.util.EventListener;

public interface StateListener extends EventListener {

  void stateChanged(StateEvent evt);

  void errorOccurred(StateEvent evt);
}
