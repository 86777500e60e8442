/*
 * Logs each SweetBlue UhOh event and its suggested remedy as an error, tagged with the owning
 * manager's subclass name.
 */
package com.fendebex.pulse.utilities.bluetooth

import com.idevicesinc.sweetblue.BleManager
import com.obroro.ss.commons.util.SbLog

internal class UhOhLoggingListener(private val manager: BaseBluetoothManager) :
    BleManager.UhOhListener {
    override fun onEvent(event: BleManager.UhOhListener.UhOhEvent) {
        var message = "Uh oh... " + event.uhOh()
        message += " Remedy: " + event.remedy()
        SbLog.loge(manager.TAG, message)
    }
}
