/*
 * Handles battery read/write events for one device. A successful notification's first byte becomes
 * the battery level, and an OPERATION_NOT_SUPPORTED failure stands in as level 0. Either way, the
 * address goes to processNewBatteryValue and then to finishDeviceSetupIfNeeded, in that order.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice
import com.obroro.ss.commons.util.SbLog

class BatteryNotificationListener(private val gattManager: GattManager, private val bleDevice: BleDevice) :  BleDevice.ReadWriteListener{

    override fun onEvent(event: BleDevice.ReadWriteListener.ReadWriteEvent?) {
        // Any failure status other than OPERATION_NOT_SUPPORTED is only logged, so setup is not
        // finished from this listener.
        if (!event!!.wasSuccess()) {
            SbLog.loge(GattManager.TAG, "battery notification readWriteEvent status: " + event.status())
            // without battery notification support, the setup continues with a battery value of 0
            if (event.status() == BleDevice.ReadWriteListener.Status.OPERATION_NOT_SUPPORTED) {
                SbLog.logw(GattManager.TAG, "Executing legacy connection with no battery notifications")
                // Nothing is reported when the native device has no address.
                bleDevice.native.address?.let { address ->
                    gattManager.processNewBatteryValue(address, 0)
                    gattManager.finishDeviceSetupIfNeeded(address)
                }
            }
        } else if (event.type() === BleDevice.ReadWriteListener.Type.NOTIFICATION) {
            val value = event.data()
            // An empty payload is ignored. A first byte of 0x55 is passed as 85, but bytes above
            // 0x7F come out negative because Byte.toInt sign-extends.
            if (value.isNotEmpty()) {
                bleDevice.native.address?.let { address ->
                    gattManager.processNewBatteryValue(address, value.first().toInt())
                    gattManager.finishDeviceSetupIfNeeded(address)
                }
            }
        }
    }
}
