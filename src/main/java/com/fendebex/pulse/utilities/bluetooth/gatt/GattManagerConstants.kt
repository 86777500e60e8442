/*
 * Holds three strings naming the first Pulse model, a UTF-8 charset, and the battery percentage
 * that triggers BatteryNotificationTask's low-battery event.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import java.nio.charset.Charset

object GattManagerConstants {
    const val PULSE_MODEL_VERSION_1_STRING = "P01"
    const val PULSE_MODEL_VERSION_1_STRING_ALTERNATE_WRITING1 = "P0"
    const val PULSE_MODEL_VERSION_1_STRING_ALTERNATE_WRITING2 = "Pulse v1"

    val UTF_8 = Charset.forName("UTF-8")

    //GATT Constants
    const val BATTERY_LEVEL_TO_SHOW_ALERT_ON_CONNECTION = 19 //percentage

}
