/*
 * Renders a fixed six-row count-in settings list made of two separators, three single-choice
 * bar-count rows and a mute-voice switch, and reports the user's choices. getItemViewType maps
 * each row's label to a view type, onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder fills the row from the adapter's own copies of the enabled flag, the voice flag
 * and the bar count. The constructor seeds these copies, setCountInEnabled updates the enabled
 * flag from outside, and the row listeners update the other two before calling
 * CountInSettingsListener. While count-in is disabled, the option rows are dimmed to 0.15 alpha
 * and their controls are disabled.
 */
package com.fendebex.pulse.ui.settings.app.countin

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SbLog
import java.util.UnknownFormatConversionException

class CountInSettingsAdapter(
    val mListener: CountInSettingsListener?,
    private val resources: Resources,
    private var isCountInEnabled: Boolean,
    private var isCountInVoiceEnabled: Boolean,
    var countInNumBars: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The labels are the keys matched in getItemViewType and onBindViewHolder. Their order fixes
     * each row's position, so the position constants below must match these indexes.
     */
    private val rows = arrayOf("first separator", "first bar option", "second bar option", "third bar option", "second separator", "mute voice")

    /**
     * These view type ids are returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private val separatorType = 0
    private val textCheckBoxType = 1
    private val textSubtextSwitchType = 2

    /**
     * The index of each bar row equals the number of bars it selects, so a row's position is
     * stored directly as countInNumBars.
     */
    private val firstBarPosition = 1
    private val secondBarPosition = 2
    val thirdBarPosition = 3

    private val muteVoicePosition = 5

    /**
     * Rebinding reruns the enabled or disabled branch of onBindViewHolder, which sets alpha,
     * isEnabled and the listeners. The separators do not depend on the flag, so they are not
     * notified.
     */
    fun setCountInEnabled(countInEnabled: Boolean) {
        isCountInEnabled = countInEnabled

        // Only notify changes on rows that have alpha values
        notifyItemChanged(firstBarPosition)
        notifyItemChanged(secondBarPosition)
        notifyItemChanged(thirdBarPosition)
        notifyItemChanged(muteVoicePosition)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (rows[position]) {
            "first separator" -> return
            "second separator" -> return
            "first bar option", "second bar option", "third bar option" -> {
                val textCheckBoxViewHolder = holder as TextCheckBoxViewHolder

                // The position is used as the bar count, so the row at position 3 shows the plural
                // text for 3.
                val text = getQuantityString(resources, position)
                textCheckBoxViewHolder.titleTextView.text = text

                if (isCountInEnabled) {
                    textCheckBoxViewHolder.titleTextView.alpha = 1f
                    textCheckBoxViewHolder.checkBoxView.alpha = 1f
                    textCheckBoxViewHolder.checkBoxView.isEnabled = true
                    // Only the row whose position equals countInNumBars is checked. If the value
                    // lies outside 1..3, none of the three rows is checked.
                    textCheckBoxViewHolder.checkBoxView.isChecked = position == countInNumBars
                    // For example, with countInNumBars at 1, tapping the row at position 2 stores
                    // 2, reports 2 and rebinds rows 1 and 3, so row 1 becomes unchecked.
                    textCheckBoxViewHolder.checkBoxView.setOnClickListener {
                        // We don't want the listener to be called if checked (user hasn't changed anything)
                        if (position != countInNumBars) {
                            countInNumBars = position

                            mListener?.onCountInBarsChanged(position)

                            // only notify changed for the other two bars
                            for (i in 1 until 4) {
                                // The range 1 until 4 covers positions 1 to 3. The tapped row is
                                // skipped because its checkbox already shows the new check.
                                if (i != position) {
                                    notifyItemChanged(i)
                                }
                            }
                        } else {
                            // Make sure it is checked before returning
                            textCheckBoxViewHolder.checkBoxView.isChecked = true
                        }
                    }
                } else {
                    // In the disabled state the click listener is removed, so a tap on a bar row
                    // changes nothing and reports nothing.
                    textCheckBoxViewHolder.titleTextView.alpha = 0.15f
                    textCheckBoxViewHolder.checkBoxView.alpha = 0.15f
                    textCheckBoxViewHolder.checkBoxView.isEnabled = false
                    textCheckBoxViewHolder.checkBoxView.setOnClickListener(null)
                }
            }
            "mute voice" -> {
                val textSubtextSwitchViewHolder = holder as TextSubtextSwitchViewHolder

                textSubtextSwitchViewHolder.titleTextView.setText(R.string.APP_SETTINGS_COUNT_IN_MUTE_VOICE_TITLE)
                textSubtextSwitchViewHolder.subtextTextView.setText(R.string.APP_SETTINGS_COUNT_IN_MUTE_VOICE_FOOTER)

                if (isCountInEnabled) {
                    textSubtextSwitchViewHolder.titleTextView.alpha = 1f
                    textSubtextSwitchViewHolder.subtextTextView.alpha = 1f
                    textSubtextSwitchViewHolder.switchView.alpha = 1f
                    textSubtextSwitchViewHolder.switchView.isEnabled = true
                    // The switch represents muting, so it shows the inverse of the voice flag.
                    textSubtextSwitchViewHolder.switchView.isChecked = !isCountInVoiceEnabled

                    // The switch state is inverted back, so the listener always receives
                    // voice-enabled semantics.
                    // The choice is kept, so a later rebind shows it instead of the value given at first.
                    textSubtextSwitchViewHolder.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                        isCountInVoiceEnabled = !isChecked
                        mListener?.onCountInVoiceEnabled(!isChecked)
                    }
                } else {
                    textSubtextSwitchViewHolder.titleTextView.alpha = 0.15f
                    textSubtextSwitchViewHolder.subtextTextView.alpha = 0.15f
                    textSubtextSwitchViewHolder.switchView.alpha = 0.15f
                    textSubtextSwitchViewHolder.switchView.isEnabled = false
                    textSubtextSwitchViewHolder.switchView.setOnClickListener(null)
                }
            }
            else -> return
        }
    }

    /**
     * The position is passed both as the plural quantity and as the format argument. If formatting
     * throws UnknownFormatConversionException, the text falls back to the number followed by the
     * no-number string, and a non-fatal issue is logged.
     */
    private fun getQuantityString(resources: Resources, position: Int): String {
        var text : String
        try {
            text = resources.getQuantityString(R.plurals.APP_SETTINGS_COUNT_IN_BARS, position, position)
        } catch (e: UnknownFormatConversionException) {
            text = "${position} ${resources.getString(R.string.APP_SETTINGS_COUNT_IN_BARS_NO_NUMBER)}"

            SbLog.logToCloudNonFatalIssue("NumberFormatException on plurals")
        }
        return text
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any unknown view type falls back to the separator layout, as separatorType does.
        return when (viewType) {
            textCheckBoxType -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.row_settings_text_checkbox, parent, false)
                TextCheckBoxViewHolder(v)
            }
            textSubtextSwitchType -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.row_settings_details_text_subtext_switch, parent, false)
                TextSubtextSwitchViewHolder(v)
            }
            separatorType -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.row_separator, parent, false)
                SeparatorViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.row_separator, parent, false)
                SeparatorViewHolder(v)
            }
        }
    }

    /**
     * The count always equals the length of rows, which is six.
     */
    override fun getItemCount(): Int {
        return rows.size
    }

    /**
     * Any label not listed here, including both separators, gets separatorType.
     */
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            "first bar option", "second bar option", "third bar option" -> textCheckBoxType
            "mute voice" -> textSubtextSwitchType
            else -> separatorType
        }
    }

    private inner class SeparatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The views are looked up once, when the holder is created, and are reused on every bind.
     */
    inner class TextCheckBoxViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        internal var checkBoxView: CheckBox = itemView.findViewById(R.id.checkBoxView)
    }

    /**
     * The title view is found by the id subtitleTextView in this layout.
     */
    private inner class TextSubtextSwitchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var titleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
        internal var subtextTextView: TextView = itemView.findViewById(R.id.subtextView)
        internal var switchView: TealSwitchCompat = itemView.findViewById(R.id.switchView)
    }

    /**
     * The adapter itself calls only onCountInBarsChanged and onCountInVoiceEnabled. The fragment
     * calls onCountInEnabledChanged from its master switch.
     */
    interface CountInSettingsListener {
        fun onCountInEnabledChanged(isEnabled: Boolean)

        fun onCountInBarsChanged(numBars: Int)

        fun onCountInVoiceEnabled(isEnabled: Boolean)
    }
}
