/*
 * Predicate over devices: any device other than the given address passes, while that device passes
 * only if the manager knows it and it supports the new play command.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice

class OnOffDeviceFilter(private val gattManager: GattManager, private val address: String): (BleDevice) -> Boolean  {
    override fun invoke(it: BleDevice): Boolean {
        return if (it.macAddress != address) {
            true
        } else {
            gattManager.getDevice(address)?.supportsNewPlayCommandCommunication() ?: false
        }
    }
}
