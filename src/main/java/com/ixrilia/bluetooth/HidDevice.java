/*
 * Transport for an input device that is known only by its id. connect checks that the device
 * exists, and read parks the calling thread on this object's monitor until disconnect clears
 * connected and wakes it, and then throws. It never returns data, writes or takes callbacks.
 */
package com.ixrilia.bluetooth;

import java.io.IOException;

/**
 * Transport for an input device. Its input reaches the app through Android's own key and motion
 * events, so read only blocks until the transport is disconnected.
 */
class HidDevice implements Transport {

  private final int id;
  private final String name;
  private final String url;
  /**
   * Guarded by this object's monitor; read loops on it.
   */
  private boolean connected;

  HidDevice(int id, String name, String url) {
    this.id = id;
    this.name = name;
    this.url = url;
  }

  @Override
  public String getAddress() {
    return url;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public synchronized void connect() throws IOException {
    // Throws when getDevice returns null for this id, which leaves connected false.
    if (InputDeviceCompat.getDevice(id) == null) {
      throw new IOException("no input device " + id);
    }
    connected = true;
  }

  @Override
  public synchronized boolean isConnected() {
    return connected;
  }

  @Override
  public synchronized void disconnect() {
    connected = false;
    // Wakes every thread blocked in read so that it can see connected is false.
    notifyAll();
  }

  @Override
  public boolean isWritable() {
    return false;
  }

  @Override
  public void setCallback(Callback cb) throws IOException {
    throw new IOException();
  }

  @Override
  public synchronized byte[] read(byte[] data) throws IOException {
    try {
      while (connected) {
        wait();
      }
    } catch (InterruptedException e) {
      // closed
    }
    // Reached after disconnect or an interruption, and at once if the device was never connected,
    // so every read throws.
    throw new IOException("closed");
  }

  @Override
  public void write(byte[] buf) throws IOException {
    throw new IOException();
  }
}
