/*
 * Settings row model pairing label text with the firmware row layout.
 */
package com.fendebex.pulse.ui.settings.device.models

import com.obroro.fendebex.R

class DeviceSettingFirmware(override val labelText: String) : DeviceSettingModelContract {

    override val layoutRes: Int
        get() = R.layout.firmware_row

}
