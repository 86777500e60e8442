/*
 * When run, it checks whether the device at the address is in state 2 or 3, and if so disconnects
 * it. For a reconnect attempt it also posts a ReconnectionFailedEvent, but only if the address is
 * not queued in toDisconnect and Bluetooth is supported and enabled.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.fendebex.pulse.utilities.sbpulse.eventbus.ReconnectionFailedEvent

import org.greenrobot.eventbus.EventBus

class ConnectReconnectRunnable(private val gattManager: GattManager, private val address: String, private val reconnecting: Boolean) : Runnable {

    override fun run() {
        // Does nothing if the manager no longer knows the address.
        val pulseDevice = gattManager.getDevice(address) ?: return

        if (pulseDevice.state == 2 || pulseDevice.state == 3) {
            gattManager.disconnect(address)
            if ((reconnecting
                            && !gattManager.devices.toDisconnect.contains(pulseDevice.address)
                            && gattManager.isBluetoothSupportedAndEnabled)) {
                // Name and color are looked up again after the disconnect. A device that is no
                // longer found gives a null name and color code 0.
                EventBus.getDefault().post(
                        ReconnectionFailedEvent(gattManager.getDevice(pulseDevice.address)?.name, pulseDevice.address, gattManager.getDevice(pulseDevice.address)?.firstColorCode
                        ?: 0))
            }
        }
    }
}
