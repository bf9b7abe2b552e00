/*
 * Callbacks for a device connection's start, its end and its data packets.
 */
package com.ixrilia.zc.event;

import java.util.EventListener;

public interface ConnectionListener extends EventListener {

  void connected(ConnectEvent evt);

  void disconnected(DisconnectEvent evt);

  void dataReceived(DataEvent evt);
}
