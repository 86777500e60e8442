/*
 * Carries a possibly null Bluetooth GATT service as one event.
 */
package com.fendebex.pulse.ui.fota

import android.bluetooth.BluetoothGattService

class FotaReadyEvent (val service: BluetoothGattService?) {
}
