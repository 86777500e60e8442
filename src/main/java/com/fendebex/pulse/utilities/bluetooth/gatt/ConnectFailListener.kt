/*
 * Reacts to a failed connection attempt and returns SweetBlue's default retry decision unchanged.
 * When no retry is planned, the device is disconnected through the manager. When a retry is
 * planned and the bond failed with reason 2, auto-bond fixes are switched off in memory and in
 * shared preferences, and then the device is disconnected and connected again.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import com.idevicesinc.sweetblue.BleDevice
import com.idevicesinc.sweetblue.BleNode
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SharedPreferencesUtils

class ConnectFailListener(private val gattManager: GattManager, private val deviceToConnect: BleDevice, private val address: String) : BleDevice.DefaultConnectionFailListener() {

    override fun onEvent(connectionFailEvent: BleDevice.ConnectionFailListener.ConnectionFailEvent): BleNode.ConnectionFailListener.Please {
        // The superclass makes the retry or give-up decision; this listener only adds side effects
        // around it.
        val please = super.onEvent(connectionFailEvent)


        SbLog.loge(GattManager.TAG, connectionFailEvent.device().name_debug + " connection failed" + " with a status of " + connectionFailEvent.status().name)


        val shouldRetry = please.isRetry
        if (!shouldRetry) {

            gattManager.disconnect(address)

        } else if (connectionFailEvent.bondFailReason() == 2) {
            if (gattManager.autoBondFixes) {
                SbLog.logw(GattManager.TAG, "UNBOND_REASON_AUTH_REJECTED, deactivating bonding and retrying")
            } else {
                SbLog.loge(GattManager.TAG, "UNBOND_REASON_AUTH REJECTED even without the autoBondFixes!!!!")
            }
            // The flag is cleared in both branches, so a second rejection logs the error message
            // instead of the warning.
            gattManager.autoBondFixes = false
            // Writing the flag to shared preferences keeps the fixes off beyond this manager
            // instance.
            SharedPreferencesUtils.setBoolean(gattManager.context, "use_auto_bond_fixes_for_metronome_device", false)
            gattManager.disconnect(connectionFailEvent.macAddress())
            // Disconnecting first means the new connect starts from a closed connection.
            gattManager.connect(connectionFailEvent.macAddress(), true)

        }

        return please
    }
}
