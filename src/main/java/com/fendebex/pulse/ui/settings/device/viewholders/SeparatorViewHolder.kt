/*
 * Holds a separator row in the settings list; it binds no data.
 */
package com.fendebex.pulse.ui.settings.device.viewholders

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SeparatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
