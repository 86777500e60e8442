/*
 * Device config that turns off SweetBlue auto-bond fixes and attempts to bond while disconnected,
 * including the on-disk variant.
 */
package com.fendebex.pulse.utilities.bluetooth

import com.idevicesinc.sweetblue.BleDeviceConfig

internal class SbBleDeviceConfigWithoutBonding : BleDeviceConfig() {
    init {
        autoBondFixes = false
        tryBondingWhileDisconnected = false
        tryBondingWhileDisconnected_manageOnDisk = false
    }
}
