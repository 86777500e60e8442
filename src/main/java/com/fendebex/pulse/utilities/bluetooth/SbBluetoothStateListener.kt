/*
 * Handles SweetBlue manager state events. When Bluetooth enters OFF, a GattManager disconnects all
 * its devices and a FotaManager calls disconnect(null). The action depends on the runtime type of
 * the wrapped manager. Both checks are independent, so a manager of both types gets both actions.
 * Every non-null event is logged, whether or not it is an OFF transition.
 */
package com.fendebex.pulse.utilities.bluetooth

import com.idevicesinc.sweetblue.BleManager
import com.idevicesinc.sweetblue.BleManagerState
import com.idevicesinc.sweetblue.ManagerStateListener
import com.fendebex.pulse.utilities.bluetooth.fota.FotaManager
import com.fendebex.pulse.utilities.bluetooth.gatt.GattManager
import com.obroro.ss.commons.util.SbLog

class SbBluetoothStateListener(private val bluetoothManager: BaseBluetoothManager) :
    ManagerStateListener {
    override fun onEvent(e: BleManager.StateListener.StateEvent?) {
        if (e != null) {
            if (e.didEnter(BleManagerState.OFF)) {
                if (bluetoothManager is GattManager) {
                    bluetoothManager.disconnectAll()
                }

                if (bluetoothManager is FotaManager) {
                    bluetoothManager.disconnect(null)
                }
            }

            SbLog.log(this.javaClass.simpleName, "Bluetooth state is now: $e")
        }
    }
}
