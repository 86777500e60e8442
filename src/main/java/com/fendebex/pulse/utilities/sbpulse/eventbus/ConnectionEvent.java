package com.fendebex.pulse.utilities.sbpulse.eventbus;

import com.fendebex.pulse.utilities.sbpulse.PulseDevice;

/**
 * Posted by GattManager once a device has finished its setup; name and address are the device's.
 */
public class ConnectionEvent {
  public PulseDevice device;
  public String name;
  public String address;

  public ConnectionEvent(PulseDevice device) {
    this.device = device;
    this.name = device.getName();
    this.address = device.getAddress();
  }
}
