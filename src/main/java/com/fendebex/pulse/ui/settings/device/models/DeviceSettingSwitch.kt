/*
 * Open base for switch rows; subclasses inherit its text-with-switch row layout.
 */
package com.fendebex.pulse.ui.settings.device.models

import com.obroro.fendebex.R

open class DeviceSettingSwitch(override val labelText: String) : DeviceSettingModelContract {

    override val layoutRes: Int
        get() = R.layout.row_app_settings_text_switch

}
