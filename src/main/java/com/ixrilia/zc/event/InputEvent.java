/*
 * Immutable event with the seven values of one input report: button, press, charging, battery,
 * signal and a position x and y, each returned as given by its getter.
 */
package com.ixrilia.zc.event;

import java.util.EventObject;

/**
 * Carries one input report of a device.
 */
public class InputEvent extends EventObject {

  private final int button;
  private final int press;
  private final int charging;
  private final int battery;
  private final int signal;
  private final int x;
  private final int y;

  /**
   * The arguments follow the order of the report's fields; swapping two of these ints still
   * compiles but mixes up the values.
   */
  public InputEvent(Object source, int button, int press, int charging, int battery, int signal,
      int x, int y) {
    super(source);
    this.button = button;
    this.press = press;
    this.charging = charging;
    this.battery = battery;
    this.signal = signal;
    this.x = x;
    this.y = y;
  }

  public int getButton() {
    return button;
  }

  public int getPress() {
    return press;
  }

  public int getCharging() {
    return charging;
  }

  public int getBattery() {
    return battery;
  }

  public int getSignal() {
    return signal;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }
}
