/*
 * Callback delivering a possibly null list of loaded PulseDevices.
 */
package com.fendebex.pulse.utilities.datastore

import com.fendebex.pulse.utilities.sbpulse.PulseDevice

interface LoadDevicesListener {
    fun onDevicesLoaded(devices: ArrayList<PulseDevice>?)
}
