/*
 * Callback delivering a possibly null PulseDevice with its address.
 */
package com.fendebex.pulse.utilities.datastore

import com.fendebex.pulse.utilities.sbpulse.PulseDevice

interface LoadDeviceListener {
    fun onDeviceLoaded(deviceFromParse: PulseDevice?, deviceAddress: String)
}
