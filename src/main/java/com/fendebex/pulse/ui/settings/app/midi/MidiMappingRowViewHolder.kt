/*
 * Binds one CC row in one of two layouts: a title with a checkbox and subtext for picking a single
 * CC, or a title with two toggle buttons. Holders are recycled across positions, so visibility,
 * alpha, clickability and listeners are set again on each bind. User actions go to the adapter's
 * Listener, which gets the number 1 for the checkbox and 2 and 3 for the toggles.
 */
package com.fendebex.pulse.ui.settings.app.midi

import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.ToggleButton

import androidx.recyclerview.widget.RecyclerView

import com.obroro.fendebex.R

class MidiMappingRowViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
    val titleTextView = itemView.findViewById<TextView>(R.id.titleTextView)
    val subtextTextView = itemView.findViewById<TextView>(R.id.subtextView)
    val checkBox = itemView.findViewById<CheckBox>(R.id.checkBoxView)
    val toggleButton1 = itemView.findViewById<ToggleButton>(R.id.toggleButton1)
    val toggleButton2 = itemView.findViewById<ToggleButton>(R.id.toggleButton2)

    fun setupRowUI(isMidiMappingEnabled: Boolean, typeEnum: MidiMappingConstants.MidiMappingTypeEnum,
                   selected: Boolean, position: Int, mListener: MidiMappingAdapter.Listener?) {
        // Disabled rows stay visible but are dimmed to 15% opacity.
        val alpha = if (isMidiMappingEnabled) 1f else 0.15f
        // Rows are numbered from one, so position 0 reads CC1.
        titleTextView.text = "CC${position + 1}"
        titleTextView.alpha = alpha
        when (typeEnum) {
            MidiMappingConstants.MidiMappingTypeEnum.WITH_CHECKBOX -> {
                toggleButton1.visibility = View.GONE
                toggleButton2.visibility = View.GONE
                checkBox.visibility = View.VISIBLE
                subtextTextView.visibility = View.VISIBLE
                subtextTextView.alpha = alpha
                // The checked state mirrors the adapter's selection, so after a full bind only the
                // selected position is ticked.
                checkBox.isChecked = selected
                checkBox.alpha = alpha
                itemView.isClickable = isMidiMappingEnabled
                itemView.isEnabled = isMidiMappingEnabled
                checkBox.isClickable = isMidiMappingEnabled
                subtextTextView.text = MidiMappingConstants.getCCStringForPosition(position)
                // When mapping is disabled, no listeners are attached here, and the row and
                // checkbox have been made unclickable above.
                if (isMidiMappingEnabled) {
                    // Clears the toggle listeners, so a holder recycled from a button row cannot
                    // report ids 2 or 3.
                    toggleButton1.setOnCheckedChangeListener(null)
                    toggleButton2.setOnCheckedChangeListener(null)
                    itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            // Clicking the already selected row does nothing. Otherwise the row
                            // ticks its checkbox, tells the listener, and asks it to move the
                            // selection to this position.
                            if (!checkBox.isChecked) {
                                checkBox.isChecked = !checkBox.isChecked
                                mListener?.onRowClicked(checkBox.isChecked)
                                mListener?.setSelectedPosition(position)
                            }
                        }
                    })

                    checkBox.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // The checkbox has already flipped itself by the time onClick runs. A
                            // tick on an unselected row reports id 1 and selects that row, while
                            // an untick on the selected row is undone so the selection can never
                            // be cleared.
                            if (checkBox.isChecked) {
                                mListener?.onButtonOrSwitchCheckedChanged(1, true)
                                mListener?.setSelectedPosition(position)
                            } else {
                                checkBox.isChecked = true
                            }
                        }
                    })
                }
            }
            MidiMappingConstants.MidiMappingTypeEnum.WITH_BUTTONS -> {
                // Button rows are not selectable as a whole, so the row click and checkbox
                // listeners left from a checkbox bind are removed.
                itemView.isClickable = false
                checkBox.visibility = View.GONE
                subtextTextView.visibility = View.GONE
                itemView.setOnClickListener(null)
                checkBox.setOnCheckedChangeListener(null)
                toggleButton1.visibility = View.VISIBLE
                toggleButton2.visibility = View.VISIBLE
                toggleButton1.alpha = alpha
                toggleButton2.alpha = alpha
                toggleButton1.isClickable = isMidiMappingEnabled
                toggleButton2.isClickable = isMidiMappingEnabled
                // Each toggle reports its own id with its new checked state. When mapping is
                // disabled, both listeners are dropped so no changes are reported.
                if (isMidiMappingEnabled) {
                    toggleButton1.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                            mListener?.onButtonOrSwitchCheckedChanged(2, checked)
                        }
                    })

                    toggleButton2.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                            mListener?.onButtonOrSwitchCheckedChanged(3, checked)
                        }
                    })
                } else {
                    toggleButton1.setOnCheckedChangeListener(null)
                    toggleButton2.setOnCheckedChangeListener(null)
                }
            }
        }
    }
}
