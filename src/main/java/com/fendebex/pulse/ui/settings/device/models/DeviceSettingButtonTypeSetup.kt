/*
 * Settings row model pairing label text with the setup-tutorial button row layout.
 */
package com.fendebex.pulse.ui.settings.device.models

import com.obroro.fendebex.R

class DeviceSettingButtonTypeSetup(override val labelText: String) : DeviceSettingModelContract {

    override val layoutRes: Int
        get() = R.layout.row_setup_tutorial_button

}
