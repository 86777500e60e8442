package com.fendebex.pulse.utilities.sbpulse.eventbus

/**
 * Event carrying the name of a device with a low battery; falls back to a default name when none is given
 */

class DeviceLowBatteryEvent(_deviceName: String?) {
    /**
     * A null argument is replaced, but the property stays nullable and writable.
     */
    var deviceName: String? = _deviceName ?: "Fendebex Pulse"
}
