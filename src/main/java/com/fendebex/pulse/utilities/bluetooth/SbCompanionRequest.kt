package com.fendebex.pulse.utilities.bluetooth

import android.app.Activity
import android.companion.BluetoothDeviceFilter
import android.companion.CompanionDeviceManager
import com.obroro.ss.commons.util.SbLog

/**
 * Holds one companion-device pairing request for an address. The outcome reaches the caller
 * through the listener.
 */
class SbCompanionRequest {

    val TAG = "${javaClass.simpleName} - Firmware"

    var address: String? = null

    private var companionDeviceManager: CompanionDeviceManager? = null
    private var companionDeviceCallback: CompanionDeviceManager.Callback? = null
    private var sbDevicesFilter: BluetoothDeviceFilter? = null
    var listener: SbCompanionRequestListener? = null

    constructor(address: String, companionDeviceManager: CompanionDeviceManager?,
                companionDeviceCallback: CompanionDeviceManager.Callback?) {
        this.address = address
        this.companionDeviceManager = companionDeviceManager
        this.companionDeviceCallback = companionDeviceCallback
    }
    /**
     * This constructor leaves the address, the manager and the callback null.
     */
    constructor() {

    }

    interface SbCompanionRequestListener {
        fun onPairRequestFinished(success: Boolean)
    }
    /**
     * @return success/failure
     * Only request code 4 is handled: it succeeds if the result code is RESULT_OK, and the
     * listener is notified of the outcome. Any other request code returns false without
     * notifying the listener.
     */
    fun isSuccess(requestCode: Int, resultCode: Int): Boolean {
        val success: Boolean
        // With no listener set, the outcome is only logged but is still returned.
        if (requestCode == 4) {
            success = resultCode == Activity.RESULT_OK
            if (listener == null) {
                SbLog.loge(TAG, "pairRequest finished but the listener is null")
            }
            SbLog.log(TAG, "succeeded: $success")
            listener?.onPairRequestFinished(success)
            return success
        }
        return false
    }

    /**
     * Reports the companion request as already authorized to the given listener.
     */
    fun executeIfNeeded(listener: SbCompanionRequestListener) {
        // This always reports success and never checks or starts a request. The listener argument
        // is used, not the listener property.
        SbLog.log(TAG, "Device companion request already authorized")
        listener.onPairRequestFinished(true)
    }
}
