/*
 * Binds the device header row of the settings list: name, version, charging and battery status, an
 * update banner, and a device icon picked from a color code. bindView is given the firmware state,
 * color code and an optional listener on each bind, and user actions are forwarded to that
 * listener.
 */
package com.fendebex.pulse.ui.settings.device.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fendebex.pulse.ui.common.views.SBPulseStatusView
import com.fendebex.pulse.ui.settings.device.DeviceSettingsListener
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingHeader
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingModelContract
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.TimeLongClickHelper
import com.obroro.ss.commons.util.visible

class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val nameView: TextView = itemView.findViewById(R.id.nameView)
    val versionView: TextView = itemView.findViewById(R.id.versionView)
    val updateAlertView: TextView = itemView.findViewById(R.id.updateAlertView)
    val statusView: SBPulseStatusView = itemView.findViewById(R.id.statusView)
    val imageView: ImageView = itemView.findViewById(R.id.imageView)

    /**
     * Does nothing unless item is a DeviceSettingHeader, so a mismatched model leaves whatever the
     * recycled views last showed.
     */
    fun bindView(
        item: DeviceSettingModelContract,
        firmwareState: Int,
        colorCode: Int,
        deviceSettingsListener: DeviceSettingsListener?
    ) {
        if (item is DeviceSettingHeader) {
            nameView.text = item.labelText
            versionView.text = item.versionString
            // The status view is always marked connected here; only the charging flag and battery
            // percentage come from the model.
            statusView.setConnected(true, item.isCharging, item.batteryPercentage)
            TimeLongClickHelper(imageView).setOnLongClickListener {
                deviceSettingsListener?.onDebugMenu()
            }

            // 1: a software update is available
            if (firmwareState == 1) {
                updateAlertView.visible()
                updateAlertView.setOnClickListener {
                    deviceSettingsListener?.onSoftwareUpdate()
                }
            } else {
                // Clearing the listener as well as hiding the banner keeps a recycled holder from
                // reacting to an update that is no longer offered.
                updateAlertView.setOnClickListener(null)
                updateAlertView.visibility = View.GONE
            }

            // Codes 1 through 6 each pick a tinted icon; any other code, for example 0 or 7, falls
            // through the when and keeps the white icon.
            var iconId = R.drawable.ic_cell_device_white
            when (colorCode) {
                5 -> {
                    iconId = R.drawable.ic_cell_device_azure
                }
                2 -> {
                    iconId = R.drawable.ic_cell_device_blue
                }
                1 -> {
                    iconId = R.drawable.ic_cell_device_green
                }
                4 -> {
                    iconId = R.drawable.ic_cell_device_no_color
                }
                6 -> {
                    iconId = R.drawable.ic_cell_device_orange
                }
                3 -> {
                    iconId = R.drawable.ic_cell_device_pink
                }
            }

            imageView.setImageResource(iconId)
        }
    }
}
