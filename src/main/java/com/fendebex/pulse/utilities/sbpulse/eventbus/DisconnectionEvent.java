package com.fendebex.pulse.utilities.sbpulse.eventbus;

/**
 * Posted by GattManager when a device drops. intended is true for a disconnection the app asked
 * for or one caused by Bluetooth being off; receivers reconnect only when it is false.
 */
public class DisconnectionEvent {
  public String name;
  public String address;
  public int colorCode;
  public boolean intended;

  public DisconnectionEvent(String name, String address, int colorCode, boolean intended) {
    this.name = name;
    this.address = address;
    this.colorCode = colorCode;
    this.intended = intended;
  }
}
