/*
 * Predicate that keeps every device whose MAC address differs from the given address.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice

class SyncFromSbDeviceFilter(private val gattManager: GattManager, private val address: String, private val beat: Int): (BleDevice) -> Boolean  {
    override fun invoke(it: BleDevice): Boolean {
        return it.macAddress != address
    }
}
