/*
 * Binds firmware rows in the device settings list by mapping an integer firmware state to the
 * value text and colour. For DeviceSettingFirmware rows it also sets a click that asks the
 * listener for a software update. Each bind first resets visibility and text colour, so a recycled
 * row does not keep a hidden value or the highlight colour from its last bind, and then applies
 * the state.
 */
package com.fendebex.pulse.ui.settings.device.viewholders

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.ui.settings.device.DeviceSettingsListener
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingFirmware
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingModelContract
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.gone
import com.obroro.ss.commons.util.invisible
import com.obroro.ss.commons.util.visible

class FirmwareViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val titleView: TextView = itemView.findViewById(R.id.textView)
    val valueView: TextView = itemView.findViewById(R.id.valueTextView)
    val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
    /**
     * Captured once from the inflated layout, before any bind can change the colour, so later
     * binds can restore it.
     */
    private val defaultValueTextColors = valueView.textColors

    fun bindView(
        context: Context,
        item: DeviceSettingModelContract,
        firmwareState: Int,
        deviceSettingsListener: DeviceSettingsListener?
    ) {
        titleView.text = item.labelText

        progressBar.gone()
        valueView.visible()
        valueView.setTextColor(defaultValueTextColors)

        // Values outside -1..3 match no branch and leave the value text from the previous bind.
        when (firmwareState) {
            -1 -> {
                valueView.invisible()
                val clickable = item is DeviceSettingFirmware
                return
            }
            0 -> {
                valueView.text = ContextUtils.getStringRes(context, R.string.DEVICE_FIRMWARE_STATUS_UP_TO_DATE)
                valueView.setBackgroundResource(0)
            }
            1 -> {
                // State 1 shows "1" in the primary dark colour, and the colour reset above undoes
                // this on the next bind.
                valueView.text = "1"
                valueView.setTextColor(ContextCompat.getColor(context, R.color.SBPrimaryColorDark))
            }
            2 -> {
                valueView.text = ContextUtils.getStringRes(context, R.string.DEVICES_FIRMWARE_STATUS_RECOMMENDED)
            }
            3 -> {
                valueView.text = ContextUtils.getStringRes(context, R.string.DEVICE_FIRMWARE_STATUS_NECESSARY)
            }
        }

        // Only DeviceSettingFirmware rows open the software update on click.
        if (item is DeviceSettingFirmware) {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    deviceSettingsListener?.onSoftwareUpdate()
                }
            })
        }

    }

}
