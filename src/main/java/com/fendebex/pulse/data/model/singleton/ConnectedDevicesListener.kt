/*
 * Callback interface that receives a list of PulseDevice objects on each change.
 */
package com.fendebex.pulse.data.model.singleton

import com.fendebex.pulse.utilities.sbpulse.PulseDevice

interface ConnectedDevicesListener {
    fun onDevicesChanged(devices: List<PulseDevice>)
}
