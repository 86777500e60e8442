/*
 * Settings row model pairing label text with the separator row layout.
 */
package com.fendebex.pulse.ui.settings.device.models

import com.obroro.fendebex.R

class DeviceSettingSeparator(override val labelText: String) : DeviceSettingModelContract {

    override val layoutRes: Int
        get() = R.layout.row_separator

}
