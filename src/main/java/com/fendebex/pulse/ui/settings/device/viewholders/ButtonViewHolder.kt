/*
 * Binds button rows in the device settings list, choosing the click callback from the row model's
 * concrete type. Disconnect rows call onDisconnect and setup rows call onSetupTutorial on the
 * listener passed to bindView.
 */
package com.fendebex.pulse.ui.settings.device.viewholders

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.ui.settings.device.DeviceSettingsListener
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingButtonTypeDisconnect
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingButtonTypeSetup
import com.fendebex.pulse.ui.settings.device.models.DeviceSettingModelContract
import com.obroro.fendebex.R

class ButtonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val button: Button = itemView.findViewById(R.id.button)

    fun bindView(item: DeviceSettingModelContract, deviceSettingsListener: DeviceSettingsListener?) {
        // Any other model type leaves the button's click listener as it was, and the label text is
        // not set here.
        when (item) {
            is DeviceSettingButtonTypeDisconnect -> {
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The listener is captured at bind time, and if it is null the click does
                        // nothing.
                        deviceSettingsListener?.onDisconnect()
                    }
                })
            }
            is DeviceSettingButtonTypeSetup -> {
                button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        deviceSettingsListener?.onSetupTutorial()
                    }
                })
            }
        }
    }

}
