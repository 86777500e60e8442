/*
 * Timing constants for GATT scans, connections, battery tests and service queries; all are Long
 * except DEFAULT_TIMEOUT_IN_MILLIS, which is an Int.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

object GattDelayConstants {
    const val PLAY_STATE_ON_CONNECTION_DELAY_IN_MILLIS: Long = 750
    const val BATTERY_TEST_INTERVAL: Long = 500

    const val SBD_SCAN_TIMEOUT_IN_MILLIS: Long = 20000
    const val SBD_CONNECTION_TIMEOUT_IN_MILLIS: Long = 15000
    const val DEFAULT_TIMEOUT_IN_MILLIS: Int = 10000
    const val DELAY_BEFORE_QUERYING_FOR_SERVICE: Long = 100
}
