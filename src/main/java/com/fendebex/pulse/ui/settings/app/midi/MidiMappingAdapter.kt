/*
 * Feeds a fixed list of CC rows to a RecyclerView and binds each row through
 * MidiMappingRowViewHolder with the shared enabled flag, the row type and whether the row is the
 * selected one. The holder reports clicks to the Listener, and the fragment listener calls back
 * into setSelectedPosition so the previous row is redrawn.
 */
package com.fendebex.pulse.ui.settings.app.midi

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obroro.fendebex.R

class MidiMappingAdapter(private var isMidiMappingEnabled: Boolean,
                         private val type: MidiMappingConstants.MidiMappingTypeEnum,
                         private var selectedPosition: Int,
                         val mListener: Listener?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface Listener {
        fun onButtonOrSwitchCheckedChanged(viewId: Int, checked: Boolean)
        fun onRowClicked(selected: Boolean)
        fun setSelectedPosition(position: Int)
    }

    override fun getItemCount(): Int {
        return MidiMappingConstants.numberOfCCValues
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_midi_mapping, parent, false)
        return MidiMappingRowViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MidiMappingRowViewHolder).setupRowUI(isMidiMappingEnabled, type, position == selectedPosition, position, mListener)
    }

    /**
     * Rebinds every row, because each row's alpha, clickability and listeners all depend on this
     * flag.
     */
    fun setIsMidiMappingEnabled(enabled: Boolean) {
        isMidiMappingEnabled = enabled
        notifyDataSetChanged()
    }

    /**
     * Only the old row is redrawn, because the click that led here has already ticked the new
     * row's checkbox. For example, moving the selection from 0 to 4 refreshes only row 0.
     */
    fun setSelectedPosition(newPosition: Int) {
        if (selectedPosition == newPosition) { return }

        val oldPosition = selectedPosition
        selectedPosition = newPosition
        notifyItemChanged(oldPosition)
    }
}
