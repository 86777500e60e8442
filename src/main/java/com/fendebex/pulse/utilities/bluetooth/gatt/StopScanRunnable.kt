/*
 * When run, it stops the manager's scan through stopScanSbDevices.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

class StopScanRunnable(private val gattManager: GattManager) : Runnable {
    override fun run() {
        gattManager.stopScanSbDevices()
    }
}
