// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue;

/** The phone's Bluetooth adapter state. */
public enum BleManagerState {
    ON, OFF
}
