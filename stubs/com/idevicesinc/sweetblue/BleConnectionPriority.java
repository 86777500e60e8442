// Stand-in for the SweetBlue BLE library (com.idevicesinc.sweetblue), which no registry serves.
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothGatt;

/** Connection interval requested once a device is connected. */
public enum BleConnectionPriority {
    HIGH(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

    final int nativeMode;

    BleConnectionPriority(int nativeMode) {
        this.nativeMode = nativeMode;
    }
}
