/*
 * Runs a transport on a thread of its own. That thread connects, reports the outcome through the
 * startup lock, and then reads packets and turns each one into a connection event until shutdown,
 * a zero-length packet or an exception ends the loop; it fires the disconnect event last. Callers
 * call startWorker, then awaitStartup, then check getFailure and isConnected. shutdown sets
 * stopped before it disconnects the transport, so the ending thread does not disconnect a second
 * time.
 */
package com.ixrilia.bluetooth;

import android.util.Log;

/**
 * Connects a transport on its own thread, then hands each packet it reads to the connection until
 * shut down or the transport fails, and ends with the disconnect event.
 * Packet from Transport.read: [length, type, values...]; type 1 input (button, press, charging,
 * battery, signal, x, y), 2 state, 3 error code, 4 data (checksum, packet type,
 * sequence, status); length 0 ends the stream.
 */
final class TransportWorker implements Runnable {

  private static final String TAG = TransportWorker.class.getSimpleName();

  private final DeviceConnection connection;
  private final Transport transport;
  private final Thread thread;
  /**
   * Guards started and failure, and is the object that awaitStartup waits on.
   */
  private final Object startup = new Object();
  private boolean started;
  private Throwable failure;
  /**
   * True from startWorker until the thread gives up or ends; isActive reads it without a lock.
   */
  private volatile boolean active;
  private volatile boolean stopped;

  TransportWorker(DeviceConnection connection, Transport transport) {
    this.connection = connection;
    this.transport = transport;
    this.thread = new Thread(this, TAG);
  }

  void startWorker() {
    // Set before start so that isActive is already true before the thread runs.
    active = true;
    thread.start();
  }

  void awaitStartup() throws InterruptedException {
    synchronized (startup) {
      // Waits again after any wakeup until run sets started, so spurious wakeups are covered.
      while (!started) {
        startup.wait();
      }
    }
  }

  Throwable getFailure() {
    synchronized (startup) {
      return failure;
    }
  }

  boolean isConnected() {
    return transport.isConnected();
  }

  boolean isActive() {
    return active;
  }

  void shutdown() {
    stopped = true;
    // The interrupt and the disconnect both end a blocked read, and stopped keeps the loop from
    // reading again.
    thread.interrupt();
    transport.disconnect();
  }

  /**
   * Waits on lock, releasing it, until the thread ends or ms have passed.
   */
  void awaitShutdown(long ms, Object lock) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    long left;
    while (thread.isAlive() && (left = end - System.currentTimeMillis()) > 0) {
      // Polls at most every 20 ms, because nothing notifies lock when the thread ends, and the
      // caller must hold lock. For example, ms 50 waits 20, then 20, then 10.
      lock.wait(Math.min(left, 20));
    }
  }

  @Override
  public void run() {
    try {
      transport.connect();
    } catch (Throwable t) {
      synchronized (startup) {
        failure = t;
      }
    }
    // A connect that returns without throwing but leaves the transport unconnected also counts as
    // a failure.
    boolean connected = getFailure() == null && transport.isConnected();
    if (!connected) {
      active = false;
    }
    synchronized (startup) {
      started = true;
      startup.notifyAll();
    }
    // When connect failed, neither a connect event nor a disconnect event fires.
    if (!connected) {
      return;
    }
    connection.fireConnectEvent(connection.getInfo());
    try {
      byte[] packet = null;
      while (!stopped) {
        // The previous buffer is passed back to read, and null on the first call.
        packet = transport.read(packet);
        if (packet[0] == 0) {
          break;
        }
        dispatch(packet);
      }
    } catch (Throwable t) {
      Log.i(TAG, "read ended: " + t);
    } finally {
      // After shutdown the transport is already disconnected, so this step is skipped.
      if (!stopped) {
        try {
          transport.disconnect();
        } catch (RuntimeException e) {
          Log.i(TAG, "disconnect failed: " + e);
        }
      }
      // Fires at every end of a connected run, whether it was shut down, ended by the device or
      // failed on read.
      connection.fireDisconnectEvent();
      active = false;
    }
  }

  private void dispatch(byte[] packet) {
    // Unknown types are skipped. Type 1 needs at least nine bytes, and type 4 needs six.
    switch (packet[1]) {
      case 1:
        connection.fireInputEvent(packet[2], packet[3], packet[4], packet[5], packet[6], packet[7], packet[8]);
        break;
      case 2:
        connection.fireStateEvent(packet[2]);
        break;
      case 3:
        connection.fireErrorEvent(packet[2]);
        break;
      case 4:
        connection.fireDataEvent(packet[2], packet[3], packet[4], packet[5]);
        break;
      default:
        break;
    }
  }
}
