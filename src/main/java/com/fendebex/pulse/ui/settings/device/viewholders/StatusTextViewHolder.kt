/*
 * Binds a settings row that shows a title and a value line, chosen by the model's type: device
 * name, lights, vibrations or MIDI mapping. Values are read from the PulseDevice passed in on each
 * bind, and the MIDI state sets the row's opacity. Each of these four row types sends taps to its
 * own listener callback, and any other item type gets only the title.
 */
package com.fendebex.pulse.ui.settings.device.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fendebex.pulse.data.model.pojos.RevisionString
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum
import com.fendebex.pulse.ui.settings.device.DeviceSettingsListener
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingDeviceName
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingLights
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingMidiMapping
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingModelContract
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingVibrations
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils

class StatusTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var titleView: TextView = itemView.findViewById(R.id.textView)
    var valueView: TextView = itemView.findViewById(R.id.valueTextView)

    /**
     * Both labels are resolved once when the holder is created and reused on every bind.
     */
    private val enabledString = ContextUtils.getStringRes(itemView.context, R.string.APP_SETTINGS_MENU_ITEM_DETAIL_ENABLED)
    private val disabledString = ContextUtils.getStringRes(itemView.context, R.string.APP_SETTINGS_MENU_ITEM_DETAIL_DISABLED)

    fun bindView(
        item: DeviceSettingModelContract,
        deviceSettingsListener: DeviceSettingsListener?,
        device: PulseDevice,
        midiState: SBMidiStateEnum
    ) {
        titleView.text = item.labelText
        // Opacity is reset first because a recycled holder may still carry the dimmed value from a
        // MIDI row.
        itemView.alpha = 1.00f
        if (item is DeviceSettingDeviceName) {
            valueView.text = device.name
            itemView.setOnClickListener {
                deviceSettingsListener?.onDeviceNameNavigation()
            }
        } else if (item is DeviceSettingLights) {
            val isLightOn = device.getDiscreetMode()
            // The value reads enabled when getDiscreetMode returns false and disabled when it
            // returns true.
            val lightsOnString = if (!isLightOn) enabledString else disabledString
            valueView.text = lightsOnString
            itemView.setOnClickListener {
                deviceSettingsListener?.onLightColorNavigation()
            }
        } else if (item is DeviceSettingVibrations) {
            // The value text shows the vibration state only when the firmware revision compares at
            // or above 1.0.16 and is cleared otherwise; the click listener is attached either way.
            val min = RevisionString("1.0.16")
            if (device.getFirmwareString().compareTo(min) >= 0) {
                val vibrateEnable = device.isVibrating
                val vibrateEnableString = if (vibrateEnable) enabledString else disabledString
                valueView.text = vibrateEnableString
            } else {
                valueView.text = ""
            }
            itemView.setOnClickListener {
                deviceSettingsListener?.onHapticNavigation()
            }
        } else if (item is DeviceSettingMidiMapping) {
            // Enum ordering decides this: any state declared at or after ENABLED shows the row
            // fully opaque, and any earlier one dims it to 15 percent.
            if (midiState >= SBMidiStateEnum.ENABLED) {
                itemView.alpha = 1.00f
            } else {
                itemView.alpha = 0.15f
            }

            // The tap listener is attached even when the row is dimmed.
            itemView.setOnClickListener {
                deviceSettingsListener?.onMidiMapping()
            }
        }
    }
}
