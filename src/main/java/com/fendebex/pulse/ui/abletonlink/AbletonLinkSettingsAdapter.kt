/*
 * Drives a RecyclerView settings list of four fixed rows, keyed by the labels in rows: a
 * separator, a notifications switch, a subtitle and a peer-count row with a progress bar.
 * getItemViewType maps each label to a view type, onCreateViewHolder inflates the matching layout
 * and holder, and onBindViewHolder casts the holder back by label and fills it. The enabled flag,
 * the notification choice and the peer count start from constructor arguments. The two setters
 * update them and ask RecyclerView to rebind only the affected positions. Switch toggles go to the
 * optional listener and are also stored here, so later rebinds show the new value.
 */
package com.fendebex.pulse.ui.abletonlink

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ProgressBar
import android.widget.TextView

import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.obroro.fendebex.R

class AbletonLinkSettingsAdapter(
    private val mListener: AbletonLinkSettingsAdapter.AbletonLinkSettingsListener?,
    private val resources: Resources,
    private var isAbletonLinkEnabled: Boolean,
    private var inAppNotificationsEnabled: Boolean,
    private var abletonLinkNumPeersConnected: Int
) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * Array order sets adapter positions; the position constants below and the string cases in
     * onBindViewHolder and getItemViewType must stay in step with these labels.
     */
    private val rows = arrayOf("first separator", "in app notifications", "connected apps subtitle", "connected to indicator")
    /**
     * View type ids returned by getItemViewType; onCreateViewHolder matches on the literal values
     * 0 to 3, so changing a number here without changing it there would inflate the wrong layout.
     */
    private val separatorType = 0
    private val subtitleType = 1
    private val textSubtextSwitchType = 2
    private val textSubtextProgressbarType = 3
    /**
     * Indexes into rows used with notifyItemChanged; for example "connected to indicator" is
     * element 3.
     */
    private val inAppNotificationsPosition = 1
    private val connectedAppsSubtitlePosition = 2
    private val connectedToPosition = 3

    /**
     * Lets the host react to user choices made in the list; the notifications switch reports each
     * toggle through onAbletonLinkInAppNotificationsEnabled.
     */
    interface AbletonLinkSettingsListener {
        fun onAbletonLinkInAppNotificationsEnabled(enabled: Boolean)
        fun onAbletonLinkEnabled(enabled: Boolean)
    }

    /**
     * Inflates with attachToRoot false, because RecyclerView attaches the row itself; an
     * unrecognised view type falls back to a separator row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        when (viewType) {
            0 -> {
                // separator
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_separator, parent, false) as View

                return SeparatorViewHolder(v)
            }
            1 -> {
                // subtitle
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_settings_details_subtitle, parent, false) as View

                return SubtitleViewHolder(v)
            }
            2 -> {
                // text subtext switch
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_settings_details_text_subtext_switch, parent, false) as View

                return TextSubtextSwitchViewHolder(v)
            }
            3 -> {
                // text subtext progressbar
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_settings_details_text_subtext_progressbar, parent, false) as View

                return TextSubtextProgressbarViewHolder(v)
            }
            else -> {
                // (unknown row, leave blank)
                val v = LayoutInflater.from(parent.context)
                    .inflate(R.layout.row_separator, parent, false) as View

                return SeparatorViewHolder(v)
            }
        }
    }

    /**
     * Each cast below relies on getItemViewType having given this position the matching type; a
     * mismatch would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        when (item) {
            "first separator" -> {
                // don't do anything
                return
            }
            "in app notifications" -> {
                val viewHolder = holder as TextSubtextSwitchViewHolder
                viewHolder.titleTextView.setText(R.string.APP_SETTINGS_ABLETON_LINK_CONNECTED_IN_APP_NOTIFICATIONS_TITLE)
                viewHolder.subtextTextView.setText(R.string.APP_SETTINGS_ABLETON_LINK_CONNECTED_IN_APP_NOTIFICATIONS_TEXT)
                // Set on every bind, replacing any listener left by an earlier bind of a recycled
                // holder; since it is attached before setChecked below, a change of shown state
                // there also fires it and reports the stored value to mListener.
                viewHolder.switchView.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                        if (mListener != null) {
                            mListener.onAbletonLinkInAppNotificationsEnabled(isChecked)
                        }
                        // Kept locally so the next bind restores the switch to what the user
                        // chose.
                        inAppNotificationsEnabled = isChecked
                    }
                })
                // When linking is off the row is dimmed to 15% alpha and the switch disabled,
                // leaving its checked state as it was.
                if (!isAbletonLinkEnabled) {
                    viewHolder.titleTextView.setAlpha(0.15f)
                    viewHolder.subtextTextView.setAlpha(0.15f)
                    viewHolder.switchView.setAlpha(0.15f)
                    viewHolder.switchView.setEnabled(false)

                    return  // don't continue
                }
                // Full opacity and enabled state are restored explicitly because a recycled holder
                // may still carry the dimmed values.
                viewHolder.titleTextView.setAlpha(1f)
                viewHolder.subtextTextView.setAlpha(1f)
                viewHolder.switchView.setAlpha(1f)
                viewHolder.switchView.setEnabled(true)
                viewHolder.switchView.setChecked(inAppNotificationsEnabled)
            }
            "connected apps subtitle" -> {
                var viewHolder = holder as SubtitleViewHolder
                viewHolder.subtitleTextView.setText(R.string.APP_SETTINGS_ABLETON_LINK_CONNECTED_APPS_TITLE)
                // Dims the subtitle like the other rows when linking is off.
                if (!isAbletonLinkEnabled) {
                    viewHolder.subtitleTextView.setAlpha(0.15f)
                    return  // don't continue
                }
                viewHolder.subtitleTextView.setAlpha(1f)
            }
            "connected to indicator" -> {
                val viewHolder = holder as TextSubtextProgressbarViewHolder
                viewHolder.titleTextView.setText(R.string.APP_SETTINGS_ABLETON_LINK_BROWSING)
                // String.format substitutes abletonLinkNumPeersConnected into the resource pattern
                // using the default locale; with 3 peers a %d in the pattern shows 3.
                viewHolder.subtextTextView.setText(String.format(resources.getString(R.string.APP_SETTINGS_ABLETON_LINK_CONNECTED_TO_APPS), abletonLinkNumPeersConnected))
                // In the off state the progress bar is hidden with GONE rather than dimmed, so it
                // takes no space.
                if (!isAbletonLinkEnabled) {
                    viewHolder.progressbarView.setVisibility(View.GONE)
                    viewHolder.titleTextView.setAlpha(0.15f)
                    viewHolder.subtextTextView.setAlpha(0.15f)
                    return  // don't continue
                }
                viewHolder.progressbarView.setVisibility(View.VISIBLE)
                viewHolder.titleTextView.setAlpha(1f)
                viewHolder.subtextTextView.setAlpha(1f)
            }
        }
    }

    /**
     * Always four, the length of rows.
     */
    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        // Any label without a case here, which is only "first separator", falls through to
        // separatorType.
        when (rows[position]) {
            "connected apps subtitle" -> return subtitleType
            "in app notifications" -> return textSubtextSwitchType
            "connected to indicator" -> return textSubtextProgressbarType
        }
        return separatorType
    }

    /**
     * Rebinds positions 1 to 3 only, because the separator at 0 does not depend on this flag.
     */
    fun setAbletonLinkEnabled(abletonLinkEnabled: Boolean) {
        isAbletonLinkEnabled = abletonLinkEnabled
        notifyItemChanged(inAppNotificationsPosition)
        notifyItemChanged(connectedAppsSubtitlePosition)
        notifyItemChanged(connectedToPosition)
    }

    /**
     * Only the peer-count row displays this number, so only position 3 is rebound; the value is
     * passed to the format unchanged, negatives included.
     */
    fun setAbletonLinkNumPeersConnected(abletonLinkNumPeersConnected: Int) {
        this.abletonLinkNumPeersConnected = abletonLinkNumPeersConnected
        notifyItemChanged(connectedToPosition)
    }

    /**
     * Separator rows show only their inflated layout, so no view references are kept.
     */
    private inner class SeparatorViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView)

    private inner class SubtitleViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {
        var subtitleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
    }

    private inner class TextSubtextSwitchViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        /**
         * The title is looked up by the id subtitleTextView, so the switch row layout must define
         * a view with that id.
         */
        var titleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
        var subtextTextView: TextView = itemView.findViewById(R.id.subtextView)
        var switchView: TealSwitchCompat = itemView.findViewById(R.id.switchView)
    }

    private inner class TextSubtextProgressbarViewHolder(itemView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView) {

        var titleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
        var subtextTextView: TextView = itemView.findViewById(R.id.subtextView)
        /**
         * The progress row layout must define progressBarView, the view onBindViewHolder shows or
         * hides with the enabled flag.
         */
        var progressbarView: ProgressBar = itemView.findViewById(R.id.progressBarView)
    }
}
