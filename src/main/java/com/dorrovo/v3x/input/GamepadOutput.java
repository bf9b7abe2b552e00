/*
 * Receives gamepad button states and paired X/Y axis values, each addressed by an index.
 */
package com.dorrovo.v3x.input;

public interface GamepadOutput {
    public void setButtonState(int buttonIndex, int state);

    public void setAxisValues(int axisIndex, int x, int y);
}
