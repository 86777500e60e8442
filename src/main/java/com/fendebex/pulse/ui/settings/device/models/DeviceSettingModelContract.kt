/*
 * Contract for the device settings row models: a layout resource id and label text.
 */
package com.fendebex.pulse.ui.settings.device.models

interface DeviceSettingModelContract {

    val layoutRes: Int

    val labelText: String

}
