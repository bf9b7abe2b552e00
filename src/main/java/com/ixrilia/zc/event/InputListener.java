/*
 * Callback that receives each input report as an InputEvent.
 */
package com.ixrilia.zc.event;

import java.util.EventListener;

public interface InputListener extends EventListener {

  void inputReceived(InputEvent evt);
}
