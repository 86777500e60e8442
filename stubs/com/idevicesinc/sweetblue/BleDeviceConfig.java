// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue;

/**
 * Per-device options. With autoBondFixes and tryBondingWhileDisconnected on, an unbonded device
 * is asked to bond when a connection starts.
 */
public class BleDeviceConfig {
    public boolean autoBondFixes = true;
    public boolean tryBondingWhileDisconnected = true;
    public boolean tryBondingWhileDisconnected_manageOnDisk = true;
}
