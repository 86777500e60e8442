/*
 * Predicate that keeps every device whose MAC address differs from the given one.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice

class BpmDeviceFilter(private val address: String): (BleDevice) -> Boolean  {
    override fun invoke(it: BleDevice): Boolean {
        return it.macAddress != address
    }
}
