/*
 * Settings row model pairing label text with the plain description row layout.
 */
package com.fendebex.pulse.ui.settings.device.models

import com.obroro.fendebex.R

class DeviceSettingDescription(override val labelText: String) : DeviceSettingModelContract {

    override val layoutRes: Int
        get() = R.layout.row_description

}
