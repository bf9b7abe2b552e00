/*
 * Immutable event that holds the four header fields of a data packet; each is passed in as an int
 * and returned unchanged by its getter.
 */
package com.ixrilia.zc.event;

import java.util.EventObject;

/**
 * Carries the header values of a data packet.
 */
public class DataEvent extends EventObject {

  /**
   * A caller that passes a byte keeps its sign.
   */
  private final int checksum;
  private final int packetType;
  private final int sequence;
  private final int status;

  public DataEvent(Object source, int checksum, int packetType, int sequence, int status) {
    super(source);
    this.checksum = checksum;
    this.packetType = packetType;
    this.sequence = sequence;
    this.status = status;
  }

  public int getChecksum() {
    return checksum;
  }

  public int getPacketType() {
    return packetType;
  }

  public int getSequence() {
    return sequence;
  }

  public int getStatus() {
    return status;
  }
}
