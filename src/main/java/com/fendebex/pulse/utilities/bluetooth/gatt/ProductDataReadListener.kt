/*
 * Handles a read of one product information characteristic. On success, the payload is decoded as
 * UTF-8 into the shared reference and passed with its UUID to processProductDataFromDis. On
 * failure, a timeout resets the BLE manager and a cancel caused by a disconnect is ignored. Any
 * other status forces a disconnect followed by a new connect.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice
import com.obroro.ss.commons.util.SbLog

import java.util.UUID

import kotlin.jvm.internal.Ref

class ProductDataReadListener(private val gattManager: GattManager, private val data:Ref.ObjectRef<String>,
                              private val characteristicUuid: UUID, private val bleDevice: BleDevice) : BleDevice.ReadWriteListener{

    override fun onEvent(event: BleDevice.ReadWriteListener.ReadWriteEvent?) {
        if (event!!.wasSuccess()) {
            // If decoding throws, the reference keeps whatever it held before, and that value is
            // still passed on.
            try {
                data.element = String(event.data(), GattManagerConstants.UTF_8)

            } catch (e: Exception) {
                SbLog.loge("reading dis data: " + e.message)
            }

            gattManager.processProductDataFromDis(characteristicUuid, data.element.toString(), event.device())
        } else {
            SbLog.loge(GattManager.TAG, "Reading dis data with status " + event.status().name + " and uuid: " + characteristicUuid)
            when (event.status()) {
                BleDevice.ReadWriteListener.Status.TIMED_OUT -> {
                    SbLog.logw(GattManager.TAG, "This operation should never time out, restarting the BLE stack")
                    gattManager.bleManager?.reset()
                }
                // The device is already disconnecting, so nothing is done here.
                BleDevice.ReadWriteListener.Status.CANCELLED_FROM_DISCONNECT -> {
                }
                else -> {
                    // Disconnecting before connecting makes the retry start from a fresh
                    // connection.
                    gattManager.disconnect(bleDevice.macAddress)
                    gattManager.connect(bleDevice.macAddress, true)
                }
            }
        }
    }
}
