/*
 * Settings row model pairing label text with the disconnect-button row layout.
 */
package com.fendebex.pulse.ui.settings.device.models

import com.obroro.fendebex.R

class DeviceSettingButtonTypeDisconnect(override val labelText: String) : DeviceSettingModelContract {

    override val layoutRes: Int
        get() = R.layout.row_disconnect_button

}
