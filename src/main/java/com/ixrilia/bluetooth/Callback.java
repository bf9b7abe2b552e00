package com.ixrilia.bluetooth;

/**
 * Provides a marker interface for transport callbacks.
 */
interface Callback {
}
