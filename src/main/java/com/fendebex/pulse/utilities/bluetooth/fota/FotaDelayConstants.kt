/*
 * Millisecond delays for firmware-update steps; only the retry sleep is a Long, the rest are Int.
 */
package com.fendebex.pulse.utilities.bluetooth.fota

object FotaDelayConstants {
    const val DELAY_AFTER_UNZIP_IN_MILLIS = 5000
    const val DELAY_BEFORE_READING_FILE_IN_MILLIS = 1000
    const val DELAY_AFTER_CHANGE_TO_FOTA_MODE_IN_MILLIS = 300
    const val DELAY_AFTER_FOTA_IS_READY_EVENT_IN_MILLIS = 2000
    const val SLEEP_RETRY_WRITE_IN_MILLIS = 100L
}
