/*
 * Binds description rows in the device settings list. The row shows its label, except at the MIDI
 * row position, where it shows a combined incompatibility message when MIDI cannot be used.
 */
package com.fendebex.pulse.ui.settings.device.viewholders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.data.model.pojos.state.SBMidiStateEnum
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingModelContract
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.DeviceUtils

class DescriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val textView: TextView = itemView.findViewById(R.id.textView)

    fun bindView(
        context: Context?,
        item: DeviceSettingModelContract,
        position: Int,
        midiItemPosition: Int,
        midiState: SBMidiStateEnum
    ) {
        // The MIDI check applies only at midiItemPosition. There, a NOT_SUPPORTED state or a
        // device without MIDI support shows the message. For example, position 5 with
        // midiItemPosition 5 and NOT_SUPPORTED gives "<title>. <message>". DeviceUtils is
        // consulted only when the state is not NOT_SUPPORTED.
        if (position == midiItemPosition && (midiState == SBMidiStateEnum.NOT_SUPPORTED || !DeviceUtils.deviceSupportsMidi(context))) {
            textView.text = (ContextUtils.getStringRes(context, R.string.GENERAL_DEVICE_INCOMPATIBILITY_ALERT_TITLE).plus(
                ". "
            )).plus(
                ContextUtils.getStringRes(
                    context,
                    R.string.MIDI_SETTINGS_OS_COMPATIBILITY_ALERT_MESSAGE
                )
            )
        } else {
            textView.text = item.labelText
        }
    }
}
