/*
 * Forwards each successful notification payload, tagged with the device's MAC address, to the
 * manager's frame parser. Failures, other event types and events arriving while no parser is set
 * are ignored.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice

class NotificationListener(private val gattManager: GattManager, private val bleDevice: BleDevice): BleDevice.ReadWriteListener {

    override fun onEvent(event: BleDevice.ReadWriteListener.ReadWriteEvent?) {
        if (event!!.wasSuccess() && event.type() == BleDevice.ReadWriteListener.Type.NOTIFICATION) {
            gattManager.gattFramer?.parseData(bleDevice.macAddress, event.data())
        }
    }
}
