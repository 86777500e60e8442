package com.fendebex.pulse.utilities.bluetooth.fota

import android.content.Context
import com.idevicesinc.sweetblue.BleDevice
import com.idevicesinc.sweetblue.BleDeviceState
import com.fendebex.pulse.utilities.bluetooth.BaseBluetoothManager
import com.fendebex.pulse.utilities.bluetooth.SbCompanionRequest
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.ss.commons.util.SbLog

/**
 * Holds the connection to the device being updated while GattManager is shut down. With a
 * companion request, the connection starts only once the request reports success.
 */
class FotaManager(context: Context, private val companionRequest: SbCompanionRequest?) :
    BaseBluetoothManager(context) {

    var deviceToUpdate: PulseDevice? = null

    /**
     * Returns false when Bluetooth is off or no scan has reported the address; the device's
     * services are logged once it is initialized.
     */
    fun connect(address: String?, reconnecting: Boolean): Boolean {
        val device = address?.let { bleManager?.getDevice(it) } ?: BleDevice.NULL
        if (device.isNull || !isBluetoothSupportedAndEnabled) {
            SbLog.loge(FotaLogger.TAG, "cannot connect the device to update: $address")
            return false
        }
        val start = {
            device.connect(BleDevice.StateListener { event ->
                if (event.didEnter(BleDeviceState.INITIALIZED)) {
                    FotaLogger.logAdvertisedServices(event.device())
                }
            }, BleDevice.DefaultConnectionFailListener())
        }
        companionRequest?.executeIfNeeded(object : SbCompanionRequest.SbCompanionRequestListener {
            override fun onPairRequestFinished(success: Boolean) {
                if (success) start()
            }
        }) ?: start()
        return true
    }
}
