// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue;

/**
 * A device is in one connection state at a time; BONDED and BONDING are read from the Android
 * bond state. The RECONNECTING states are never entered here: a lost link goes to DISCONNECTED.
 */
public enum BleDeviceState {
    DISCONNECTED, CONNECTING, RETRYING_BLE_CONNECTION, INITIALIZED,
    RECONNECTING_SHORT_TERM, RECONNECTING_LONG_TERM, BONDING, BONDED
}
