/*
 * Shows metronome tones as a checkable list: a description row at position 0, then one row per
 * tonesMap entry labelled with the map's values, then a footer. Five fixed positions among those
 * entries are drawn as section headers instead of selectable rows. A tap on an unchecked row moves
 * the single selection and reports its key and tone number to RowListener, and a tap on the
 * checked row asks for a preview; either tap blocks further taps for 400 ms. setSelectedString
 * selects a row by key from outside.
 */
package com.fendebex.pulse.ui.settings.app

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obroro.fendebex.R
import java.util.LinkedHashMap

class MetronomeToneSelectionAdapter(@JvmField val mListener: RowListener, @JvmField var tonesMap: LinkedHashMap<String, String>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * keys and strings hold the map's keys and values in insertion order, and index i is shown at
     * adapter position i + 1.
     */
    @JvmField
    val keys: Array<String>
    @JvmField
    val strings: Array<String>
    @JvmField
    var mRecyclerView: RecyclerView? = null

    /**
     * While true, rows are bound without a click listener, so taps are ignored until the delayed
     * re-enable.
     */
    @JvmField
    var toneSelectionTemporarilyDisabled = false
    /**
     * Index into keys and strings of the checked row, or -1 when none is checked; its adapter
     * position is selectedPosition + 1.
     */
    @JvmField
    var selectedPosition = -1
    /**
     * Tone number of the last tapped row, counted from 0 over non-header rows only.
     */
    var selectionToneId = -1
    @JvmField
    var footerPosition = 0

    init {

        // Last adapter position, one past the final map entry, because position 0 is taken by the
        // description row.
        footerPosition = tonesMap.size + 1

        // These arrays and footerPosition are taken once from the map passed in, while
        // getItemCount and onAttachedToRecyclerView read tonesMap itself.
        keys = tonesMap.keys.toTypedArray<String>()
        strings = tonesMap.values.toTypedArray<String>()
    }

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): RecyclerView.ViewHolder {

        val itemView: View?

        return when (viewType) {
            ROW_TYPE -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_option_check, parent, false)
                RowViewHolder(itemView)
            }
            SOUND_HEADER_TYPE -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_settings_sound_header, parent, false)
                HeaderViewHolder(itemView)
            }
            SEPARATOR_TYPE -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_separator, parent, false)
                SeparatorViewHolder(itemView)
            }
            FOOTER_TYPE -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_settings_footer_text_image, parent, false)
                FooterViewHolder(itemView)
            }
            else -> {

                // DESCRIPTION
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_description, parent, false)
                // This branch serves DESCRIPTION_TYPE and also any view type not listed above.
                DescriptionViewHolder(itemView)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder,
                                  position: Int) {
        when (getItemViewType(position)) {

            DESCRIPTION_TYPE -> {

                val descriptionTextView = (holder as DescriptionViewHolder).descriptionTextView
                // Casting mListener to Fragment means the listener passed to the constructor must
                // be a Fragment, or this bind throws ClassCastException.
                descriptionTextView.text = (mListener as Fragment).resources.getString(R.string.TONE_SELECTION_MENU_ITEM_FOOTER_METRONOME_TONE)
            }
            ROW_TYPE -> {

                val rowViewHolder = holder as RowViewHolder
                // Position 0 is the description row, so the row at position p shows map entry p -
                // 1.
                val offsetPosition = position - 1

                rowViewHolder.optionTextView.text = strings[offsetPosition]
                rowViewHolder.optionCheckBox.isChecked = selectedPosition == offsetPosition

                if (toneSelectionTemporarilyDisabled) {
                    rowViewHolder.itemView.setOnClickListener(null)

                } else {

                    rowViewHolder.itemView.setOnClickListener {

                        // Example: position 8 lies past header2position (7) but not
                        // header3position (10), so 2 is subtracted to give 6, and selectionToneId
                        // becomes 5, the sixth tone; position 2 gives 2 - 1 - 1 = 0.
                        var headerPosition = position

                        // Subtract the header rows above this row to get the tone index
                        if (position > header5position) {
                            headerPosition -= 5
                        } else if (position > header4position) {
                            headerPosition -= 4
                        } else if (position > header3position) {
                            headerPosition -= 3
                        } else if (position > header2position) {
                            headerPosition -= 2
                        } else if (position > header1position) {
                            headerPosition -= 1
                        }

                        selectionToneId = headerPosition - 1

                        // An unchecked row becomes the selection and is reported with its key,
                        // while tapping the already checked row only asks the listener for a
                        // preview.
                        if (!rowViewHolder.optionCheckBox.isChecked) {
                            val lastSelectedPosition =
                                selectedPosition
                            selectedPosition = position - 1

                            notifyItemChanged(lastSelectedPosition + 2)
                            mListener.onSelectionChanged(keys[selectedPosition], selectionToneId)
                        } else {
                            mListener.onPreview()
                        }

                        // Taps are blocked and the list is rebound at once, so every row loses its
                        // click listener; after 400 ms the tapped box is checked, taps are
                        // re-enabled and the list is rebound again with listeners.
                        toneSelectionTemporarilyDisabled = true

                        Handler().postDelayed({

                            rowViewHolder.optionCheckBox.isChecked = true

                            toneSelectionTemporarilyDisabled = false

                            notifyDataSetChanged()

                        }, 400)

                        notifyDataSetChanged()
                    }
                }
            }
            // Header rows also show strings[position - 1], so tonesMap needs an entry at indices
            // 0, 6, 9, 14 and 20, which means at least 21 entries, or this bind goes out of
            // bounds.
            SOUND_HEADER_TYPE -> {

                (holder as HeaderViewHolder).headerTextView.text = strings[position - 1]
            }
            SEPARATOR_TYPE -> {

                holder.itemView.visibility = View.GONE
            }
            FOOTER_TYPE -> {

                val footerHolder = holder as FooterViewHolder
                val footerTextView = footerHolder.footerTextView
                footerTextView.text = footerHolder.itemView.resources.getString(R.string.APP_SETTINGS_METRONOME_TONE_JR_ROBINSON_FOOTER)
                footerHolder.footerImageView.setImageResource(R.drawable.bg_settings_metronome_tone_footer)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
        // Scrolls to the adapter position of any selection index from 0 to size - 1, so no
        // selection (-1) never scrolls.
        if (selectedPosition >= 0 && selectedPosition < tonesMap.size)
            mRecyclerView!!.scrollToPosition(selectedPosition + 1)
    }

    override fun getItemViewType(position: Int): Int {
        var type = ROW_TYPE

        // The checks run in order, so position 0 is always the description, and a header position
        // wins over footerPosition if the two coincide; any other position is a tone row.
        if (position == 0) {
            type = DESCRIPTION_TYPE
        } else if (position == header1position || position == header2position
                || position == header3position || position == header4position || position == header5position) {
            type = SOUND_HEADER_TYPE
        } else if (position == footerPosition) {
            type = FOOTER_TYPE
        }

        return type
    }

    override fun getItemCount(): Int {
        // One description row plus one row per map entry plus the footer, which takes the last
        // position, size + 1.
        return tonesMap.size + 2
    }

    /**
     * Selects the key equal to code and rebinds the new and previous rows at index + 1; with no
     * previous selection (-1) the second call rebinds position 0, the description row. Returns
     * false for null or an unknown code and leaves the selection unchanged.
     */
    fun setSelectedString(code: String?): Boolean {
        if (code == null) return false

        val previousSelectedPosition = selectedPosition
        for (index in keys.indices) if (code == keys[index]) {
            selectedPosition = index
            notifyItemChanged(selectedPosition + 1)
            notifyItemChanged(previousSelectedPosition + 1)
            return true
        }
        return false
    }

    inner class RowViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        internal var optionTextView: TextView = view.findViewById(R.id.optionTextView)
        internal var optionCheckBox: CheckBox = view.findViewById(R.id.optionCheckBox)
    }

    private inner class FooterViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        internal var footerTextView: TextView = view.findViewById(R.id.footerTextView)
        internal var footerImageView: ImageView = view.findViewById(R.id.footerImageView)
    }

    private inner class HeaderViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        internal var headerTextView: TextView = view.findViewById(R.id.headerTextView)
    }

    private inner class DescriptionViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {

        internal var descriptionTextView: TextView = view.findViewById(R.id.textView)
    }

    private inner class SeparatorViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Receives the tapped row's key and tone number when the selection moves, and a preview
     * request when the checked row is tapped again.
     */
    interface RowListener {

        fun onSelectionChanged(selectionText: String, toneId: Int)

        fun onPreview()
    }

    companion object {

        /**
         * View type codes produced by getItemViewType and switched on in onCreateViewHolder and
         * onBindViewHolder.
         */
        const val DESCRIPTION_TYPE = 0
        const val ROW_TYPE = 1
        const val SOUND_HEADER_TYPE = 2
        const val SEPARATOR_TYPE = 3
        const val FOOTER_TYPE = 4

        /**
         * Adapter positions of the header rows; since position 0 is the description,
         * header1position 1 sits directly above the first tone row.
         */
        const val header1position = 1
        const val header2position = 7
        const val header3position = 10
        const val header4position = 15
        const val header5position = 21
    }
}
