/*
 * Simulates battery reports on a timer. Each run posts its work to the handler's thread, picks a
 * random entry from the GattManager's active devices and gives it a random battery percentage. It
 * posts a low-battery event when the result equals the alert level, then tells the listener that
 * the devices changed.
 */
package com.fendebex.pulse.utilities.bluetooth.gatt

import android.os.Handler
import com.fendebex.pulse.utilities.sbpulse.eventbus.DeviceLowBatteryEvent
import org.greenrobot.eventbus.EventBus
import java.util.TimerTask

class BatteryNotificationTask(private val gattManager: GattManager, private val handler: Handler) :
    TimerTask() {

    override fun run() {
        handler.post {
            // Let's take random device
            val random1 = gattManager.activeDevices.size * Math.random()
            // size × random lies in [0, size), and rint rounds it to a value from 0 to size. A
            // result of 0 skips the run, and k selects key k-1; with 3 devices, 0.4 gives 0 and
            // nothing happens.
            val randomDevice = Math.rint(random1).toInt()

            //let's randomize battery percentage
            val batteryLevelPercent = (100.0 * Math.random()).toInt()
            val devicesKeysList = ArrayList(gattManager.activeDevices.keys)

            if (randomDevice > 0) {
                if (null != gattManager.activeDevices[devicesKeysList[randomDevice - 1]]) {
                    gattManager.activeDevices[devicesKeysList[randomDevice - 1]]?.updateBatteryPercentageWithRawValue(
                        batteryLevelPercent
                    )

                    val currentDevice = gattManager.activeDevices[devicesKeysList[randomDevice - 1]]

                    currentDevice?.let {
                        // Only an exact match posts the event, so levels below the threshold stay
                        // silent.
                        if (it.batteryPercentage == GattManagerConstants.BATTERY_LEVEL_TO_SHOW_ALERT_ON_CONNECTION) {
                            EventBus.getDefault().post(DeviceLowBatteryEvent(currentDevice.name))
                        }
                    }

                    if (null != gattManager.listener) {
                        gattManager.listener?.onDevicesUpdate()
                    }
                }
            }
        }
    }
}
