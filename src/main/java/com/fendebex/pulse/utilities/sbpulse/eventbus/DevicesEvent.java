/*
 * Carries a string-keyed map of devices. The constructor puts an empty map in place of a null
 * argument, so a new event never holds a null map.
 */
package com.fendebex.pulse.utilities.sbpulse.eventbus;

import com.fendebex.pulse.utilities.sbpulse.PulseDevice;

import java.util.HashMap;

public class DevicesEvent {
  public HashMap<String, PulseDevice> devices;

  public DevicesEvent(HashMap<String, PulseDevice> newDevices) {
    if (newDevices != null) {
      devices = newDevices;
    } else {
      devices = new HashMap<>();
    }
  }
}
