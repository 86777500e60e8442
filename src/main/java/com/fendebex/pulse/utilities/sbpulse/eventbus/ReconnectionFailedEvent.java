package com.fendebex.pulse.utilities.sbpulse.eventbus;

/**
 * Posted when a reconnection attempt times out; carries what is needed to try again.
 */
public class ReconnectionFailedEvent {
  public String name;
  public String address;
  public int colorCode;

  public ReconnectionFailedEvent(String name, String address, int colorCode) {
    this.name = name;
    this.address = address;
    this.colorCode = colorCode;
  }
}
