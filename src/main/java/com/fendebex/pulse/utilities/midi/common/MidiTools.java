/*
 * Looks up a MIDI device by an exact manufacturer and product match, and builds a text key from a
 * device id and a port id.
 */
package com.fendebex.pulse.utilities.midi.common;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Bundle;

public class MidiTools {

  public static MidiDeviceInfo findDevice(MidiManager manager, String manufacturerName, String productName) {
    for (MidiDeviceInfo deviceInfo : manager.getDevices()) {
      Bundle properties = deviceInfo.getProperties();
      String manufacturer = properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);

      // A null manufacturer or product name never matches, so the loop runs through and null is
      // returned.
      if (manufacturerName != null && manufacturerName.equals(manufacturer)) {
        String product = properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT);

        if (productName != null && productName.equals(product)) {
          return deviceInfo;
        }
      }
    }

    return null;
  }

  public static String buildMidiConnectionConcurrentId(int deviceUid, int portUid) {
    // For example, device 12 and port 0 give "12,0".
    return deviceUid + "," + portUid;
  }
}
