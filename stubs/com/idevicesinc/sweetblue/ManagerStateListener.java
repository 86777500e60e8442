// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue;

/** Hears the adapter turning on and off (BleManager.setListener_State). */
public interface ManagerStateListener extends BleManager.StateListener {
}
