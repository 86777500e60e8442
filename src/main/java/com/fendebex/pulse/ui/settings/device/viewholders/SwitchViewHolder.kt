/*
 * Holds a labelled switch row; it has no bind method, so callers fill the public text view and
 * switch directly.
 */
package com.fendebex.pulse.ui.settings.device.viewholders

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.obroro.fendebex.R

class SwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var textView: TextView = itemView.findViewById(R.id.textView)
    var theSwitch: TealSwitchCompat = itemView.findViewById(R.id.switchView)
}
