/*
 * Maps SweetBlue state changes of a device the manager tracks onto numeric states broadcast by the
 * manager. These are 3 on INITIALIZED, 2 on connecting or bonding, 5 on short- or long-term
 * reconnection while Bluetooth is on, and 0 on a disconnect that is not a retry. After
 * initialization, the manufacturer name is read following a 100 ms pause. A disconnect also tears
 * the device down, reports unexpected losses, drops its tick colors and pushes the remaining
 * colors to the listener.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice
import com.idevicesinc.sweetblue.BleDeviceState
import com.obroro.ss.commons.util.SbLog

import java.util.ArrayList

class ConnectStateListener(private val gattManager: GattManager, private val deviceToConnect: BleDevice,
                           private val address: String)

    : BleDevice.StateListener {


    override fun onEvent(event: BleDevice.StateListener.StateEvent?) {

        // Events for devices missing from the manager's list are logged and dropped.
        var device = gattManager.getDevice(event!!.device().macAddress)

        if (device == null) {
            SbLog.loge(GattManager.TAG, "Device not found in the array")
            return
        }
        val didEnter = event.didEnter(BleDeviceState.INITIALIZED)
        val didEnter1 = event.didEnter(BleDeviceState.CONNECTING)
        val didEnter2 = event.didEnter(BleDeviceState.BONDING)
        val didEnter3 = event.didEnter(BleDeviceState.RECONNECTING_SHORT_TERM)
        val didEnter4 = event.didEnter(BleDeviceState.RECONNECTING_LONG_TERM)
        // The checks run in this order, so an event entering several of these states is handled
        // only by the first match.
        if (didEnter) {
            SbLog.logi(GattManager.TAG, event.device().name_debug + " just initialized!")
            gattManager.broadCastNewState(event.macAddress(), 3)

            try {
                // Blocks the callback thread for 100 ms before the manufacturer read. An
                // interruption is only logged, and the read still happens.
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                SbLog.log(e)
            }

            gattManager.readManufacturerName(event.device())
        } else if (didEnter1 || didEnter2) {
            gattManager.broadCastNewState(event.macAddress(), 2)
        } else if (didEnter3 || didEnter4) {
            if (gattManager.isBluetoothSupportedAndEnabled) {
                gattManager.broadCastNewState(event.macAddress(), 5)
            }
        } else if (event.didEnter(BleDeviceState.DISCONNECTED) && !deviceToConnect.`is`(BleDeviceState.RETRYING_BLE_CONNECTION)) {
            SbLog.logw(GattManager.TAG, "disconnected")
            gattManager.disconnect(event.macAddress())
            gattManager.broadCastNewState(event.device().macAddress, 0)
            // An address found in intentionallyDisconnected is consumed here, so only one
            // disconnect per entry is treated as deliberate.
            if (!gattManager.devices.intentionallyDisconnected.contains(device.address)) {
                gattManager.onDeviceDisconnected(event.device().macAddress, device.name, device.firstColorCode)
            } else {
                gattManager.devices.intentionallyDisconnected.remove(device.address)
            }
            gattManager.colorMap.remove(event.device().macAddress)
            // Each remaining color array is read at indices 0 to 2, so each needs at least three
            // entries.
            val colors = ArrayList(gattManager.colorMap.values)
            val listener = gattManager.listener
            if (listener != null) {
                // The first value in the map's iteration order sets all three tick colors; with no
                // colors left, every tick gets -1000.
                if (colors.size > 0) {
                    listener.onTickColorChanged(0, colors[0][0])
                    listener.onTickColorChanged(1, colors[0][1])
                    listener.onTickColorChanged(2, colors[0][2])
                } else {
                    listener.onTickColorChanged(0, -1000)
                    listener.onTickColorChanged(1, -1000)
                    listener.onTickColorChanged(2, -1000)
                }
                // onDisconnect is called only after the tick colors have been updated.
                listener.onDisconnect()
            }
        }
    }
}
