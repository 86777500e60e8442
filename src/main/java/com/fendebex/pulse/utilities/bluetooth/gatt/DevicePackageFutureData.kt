/*
 * Hands a fixed byte array to SweetBlue as FutureData, returned unchanged.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.utils.FutureData

class DevicePackageFutureData(private val bytes: ByteArray) : FutureData {
    override fun getData(): ByteArray {
        return bytes
    }
}
