/*
 * Maps three connection-state flags to one disconnection code held in value, which the constructor
 * sets once and which stays UNKNOWN when no flag applies.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

class GattDisconnectionReason(
    isBluetoothStateValid: Boolean,
    disconnectedFromAppOrSbDevice: Boolean,
    poweredOffFromApp: Boolean
) {
    companion object {
        const val UNKNOWN: Int = 0
        const val BLUETOOTH_IS_OFF: Int = 1
        const val INTENTIONAL_DISCONNECTION: Int = 2
        const val INTENTIONAL_POWER_OFF: Int = 3

        @Retention(AnnotationRetention.SOURCE)
        annotation class GattDisconnectionType
    }

    @GattDisconnectionType
    var value: Int = 0

    /**
     * The checks run in priority order, so the flags (false, true, true) give BLUETOOTH_IS_OFF.
     */
    init {
        if (!isBluetoothStateValid) {
            value = BLUETOOTH_IS_OFF
        } else if (disconnectedFromAppOrSbDevice) {
            value = INTENTIONAL_DISCONNECTION
        } else if (poweredOffFromApp) {
            value = INTENTIONAL_POWER_OFF
        }
    }
}
