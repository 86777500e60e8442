/*
 * Stateless function mapping a SweetBlue device to its MAC address string.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice

object MacAddressMapper : (BleDevice) -> String {
    override fun invoke(it: BleDevice): String {
        return it.macAddress
    }
}
