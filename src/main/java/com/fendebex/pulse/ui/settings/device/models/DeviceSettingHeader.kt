/*
 * Model for the device settings header row, carrying the label, charging flag and battery
 * percentage, and building a firmware version line from a localized prefix and the stored
 * revision.
 */
package com.fendebex.pulse.ui.settings.device.models

import android.content.Context
import com.fendebex.pulse.data.model.pojos.RevisionString
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils

class DeviceSettingHeader(
        val context: Context?,
        override val labelText: String,
        private val firmwareRevision: RevisionString?,
        val isCharging: Boolean,
        val batteryPercentage: Int)
    : DeviceSettingModelContract {

    override val layoutRes: Int
        get() = R.layout.row_header_device_settings

    /**
     * Built anew on each read as the localized prefix, a space, then the revision's string form,
     * so a prefix P and revision 1.2.3 give "P 1.2.3".
     */
    val versionString: String
        get() {
            if (firmwareRevision != null) {
                return ContextUtils.getStringRes(
                        context,
                        R.string.DEVICE_SETTINGS_HEADER_FIRMWARE_VERSION_PREFIX)
                        .plus(" ")
                        .plus(firmwareRevision) ?: run {
                    return ContextUtils.getStringRes(
                            context,
                            R.string.DEVICE_SETTINGS_HEADER_FIRMWARE_VERSION_PREFIX)
                            .plus(" ")
                            .plus("0.0.0")
                }
            }
            // With no revision, the prefix is followed by the placeholder "0.0.0".
            return ContextUtils.getStringRes(
                    context,
                    R.string.DEVICE_SETTINGS_HEADER_FIRMWARE_VERSION_PREFIX)
                    .plus(" ")
                    .plus("0.0.0")
        }

}
