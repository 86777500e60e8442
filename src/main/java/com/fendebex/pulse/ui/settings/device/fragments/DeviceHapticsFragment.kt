/*
 * Shows a settings screen where the user toggles a device's vibration and picks one of twelve
 * haptic waveforms for each of three accents. onCreateView builds a map from device waveform codes
 * to option indexes, and onViewCreated wires the twelve option views, builds their plain and
 * ticked icons, and reads the stored device record from the Parse local datastore to restore the
 * three accents. Taps go through onClick, which moves the tick, updates the shared waveforms
 * array, tells interactionListener, and writes the chosen code back to the record. setDrawable and
 * resetDrawable rely on options and both drawable arrays, which are filled only in onViewCreated.
 */
package com.fendebex.pulse.ui.settings.device.fragments

import android.animation.LayoutTransition
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ShapeDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.fendebex.pulse.data.model.pojos.RevisionString
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.fendebex.pulse.ui.settings.device.DeviceHapticsView
import com.fendebex.pulse.utilities.Constants
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SharedPreferencesUtils

/**
 * Also acts as the click listener for every option view, which identifies the tapped waveform by
 * its string tag.
 */
class DeviceHapticsFragment : BaseDeviceSubFragment(), View.OnClickListener {
    /**
     * Option views indexed 0 to 11 by waveform index, filled three per row from four rows.
     */
    val options = arrayOfNulls<View>(12)
    /**
     * Untinted icon layers, one per option index, shown when an option is not selected.
     */
    val layerDrawables = arrayOfNulls<LayerDrawable>(12)
    /**
     * Option index chosen for accents 0, 1 and 2; the whole array goes to onWaveformSet on each
     * tap.
     */
    val waveforms = intArrayOf(0, 0, 0)
    /**
     * Same layering as layerDrawables but with the selected icon, shown for the ticked option.
     */
    val tickedLayerDrawables = arrayOfNulls<LayerDrawable>(12)
    /**
     * Reverse lookup from a device waveform code to its position in waveCodes; with a duplicate
     * code, put keeps the later index.
     */
    val waveformMap = HashMap<Int, Int>()
    var waveCodes: ArrayList<Int>? = null

    var headerView: TextView? = null
    var accentView: DeviceHapticsView? = null
    var collapsibleLayout: LinearLayout? = null
    var enabledText: String? = null
    var disabledText: String? = null
    var isVibrating = true
    override var device: PulseDevice? = null
    override var parseDevice: ParseObject? = null
    /**
     * Read from the stored record and used as bit 0 of the modality sent when the switch changes.
     */
    var discreetMode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Device stays null when the argument is absent; the rest of the fragment reaches it only
        // through safe calls.
        this.device = args?.getParcelable("pulse")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        waveCodes = Constants.waveformCodes
        // Each code maps to its list position, so a record holding the code at position 4 restores
        // option 4.
        waveCodes?.withIndex()?.forEach { waveformMap.put(it.value, it.index) }
        return inflater.inflate(R.layout.fragment_device_haptic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val hostActivity = activity
        if (hostActivity is AppCompatActivity) {
            hostActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        val attrs = intArrayOf(R.attr.haptic_back)

        headerView = view.findViewById(R.id.headerView)
        enabledText = resources.getString(R.string.DEVICE_SETUP_HAPTICS_FOOTER_SECTION)
        disabledText = resources.getString(R.string.DEVICE_SETUP_HAPTICS_FOOTER_SECTION_DISABLED)

        // The theme colour is read once, defaulting to 0, and the typed array is recycled right
        // after, before any drawable is built.
        val styledAttributes = context?.obtainStyledAttributes(attrs)
        val storeColor = styledAttributes?.getColor(0, 0)
        styledAttributes?.recycle()

        accentView = view.findViewById(R.id.topView)
        val vibrationLabelView = view.findViewById<TextView>(R.id.textView)
        vibrationLabelView.text = resources.getString(R.string.DEVICE_SETTINGS_MENU_ITEM_HAPTICS)

        val animatedView = view.findViewById<ViewGroup>(R.id.animatedView)
        this.collapsibleLayout = view.findViewById<View>(R.id.collapsibleView) as LinearLayout
        val bottomLayout = view.findViewById<View>(R.id.bottomLayout)

        val switchView = view.findViewById<TealSwitchCompat>(R.id.switchView)
        val deviceVersion = device?.firmwareString
        // A missing firmware string counts as -1, so the device is treated as too old for the
        // switch.
        val firmwareComparison = deviceVersion?.compareTo(RevisionString("1.0.16")) ?: -1
        val switchSupported = firmwareComparison >= 0

        // The vibration switch row is only shown from firmware 1.0.16 on
        if (!switchSupported) {
            switchView.isChecked = true
            bottomLayout.visibility = LinearLayout.GONE
        }

        switchView.isChecked = device?.isVibrating ?: false

        val linearLayouts = arrayOf<LinearLayout?>(
                view.findViewById(R.id.row1),
                view.findViewById(R.id.row2),
                view.findViewById(R.id.row3),
                view.findViewById(R.id.row4))

        // Running offset: row1 fills 0 to 2, row2 fills 3 to 5, so row3's option2 lands at index
        // 7.
        var i = 0

        for (linearLayout in linearLayouts) {
            options[i] = linearLayout?.findViewById<View>(R.id.option1)
            options[i + 1] = linearLayout?.findViewById<View>(R.id.option2)
            options[i + 2] = linearLayout?.findViewById<View>(R.id.option3)
            i += 3
        }

        // The accent bar gets the twelve top icons in the same order as the options.
        accentView?.setDrawableIds(drawableTopIds)

        if (device?.isVibrating == false) {
            accentView?.disable()
        }

        // Starting tick comes from accent 0's value in the bar until the stored record arrives.
        selected = accentView?.getValue(0) ?: 0

        val context = context
        if (context != null) {
            // For each option the coloured background shape sits beneath the icon; the plain and
            // ticked layers share one shape instance.
            for (i in options.indices) {
                val drawable = ContextCompat.getDrawable(context, drawableIds[i])

                val tickedDrawable = ContextCompat.getDrawable(context, tickedDrawableIds[i])

                val shapeDrawable = ShapeDrawable()

                if (storeColor != null) {
                    shapeDrawable.paint.color = storeColor
                }

                if (drawable != null) {
                    val optionDrawable = LayerDrawable(arrayOf(shapeDrawable, drawable))
                    layerDrawables[i] = optionDrawable
                }

                if (tickedDrawable != null) {
                    val optionDrawable = LayerDrawable(arrayOf(shapeDrawable, tickedDrawable))
                    tickedLayerDrawables[i] = optionDrawable
                }

                resetDrawable(i)

                options[i]?.setOnClickListener(this)
                // The index is kept as a string tag so onClick can parse it back; index 10 is
                // tagged "10".
                options[i]?.tag = i.toString()
            }
        }

        // When the user switches accents, the reported position becomes the new ticked option and
        // the old one reverts to its plain icon.
        accentView?.setOnAccentSelectionListener(object : DeviceHapticsView.AccentSelectionListener {
            override fun onAccentSelection(position: Int) {
                val prev = selected

                selected = position

                if (selected != prev) {
                    setDrawable(selected)
                    resetDrawable(prev)
                }
            }
        })

        // Looks up the locally stored device record by address; the callback runs later, and with
        // no record or an error nothing is restored.
        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()
        query.whereEqualTo("uuid", device?.address)
        query.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(device: ParseObject?, e: ParseException?) {
                if (device != null) {
                    parseDevice = device
                    // A code missing from waveformMap gives null, and each accent then falls back
                    // to option 0.
                    val accent0 = waveformMap[device.getInt("waveform_0")]
                    val accent1 = waveformMap[device.getInt("waveform_1")]
                    val accent2 = waveformMap[device.getInt("waveform_2")]

                    discreetMode = device.getBoolean("discreetMode")
                    isVibrating = device.getBoolean("vibrating")

                    if (accent0 != null) {
                        selected = accent0
                    } else {
                        selected = 0
                    }

                    waveforms[0] = selected

                    if (accent1 != null) {
                        waveforms[1] = accent1
                    } else {
                        waveforms[1] = 0
                    }

                    if (accent2 != null) {
                        waveforms[2] = accent2
                    } else {
                        waveforms[2] = 0
                    }

                    // Ticks accent 0's waveform and pushes all three restored indexes into the
                    // accent bar.
                    setDrawable(selected)

                    accentView?.setValue(0, waveforms[0])
                    accentView?.setValue(1, waveforms[1])
                    accentView?.setValue(2, waveforms[2])
                }
            }
        })

        // The options are hidden only when vibration is off and the firmware supports the switch;
        // otherwise the enabled header is shown.
        device?.let { pulseDevice ->
            if (!pulseDevice.isVibrating && switchSupported) {
                animatedView?.removeView(collapsibleLayout)
                headerView?.text = disabledText
            } else {
                headerView?.text = enabledText
            }
        }

        // CHANGING animates the container's resize when the collapsible options are removed or
        // re-added.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        animatedView?.layoutTransition = layoutTransition

        switchView.setOnCheckedChangeListener { _, isChecked ->
            device?.isVibrating = isChecked

            // With discreet mode on, turning the switch off sends 3 and turning it on sends 1.
            val modality: Int

            if (!isChecked) {
                // Bit 0 is discreet mode, bit 1 is vibration off.
                modality = if (discreetMode) 3 else 2
                animatedView?.removeView(collapsibleLayout)
                headerView?.text = disabledText
                accentView?.disable()
            } else {
                modality = if (discreetMode) 1 else 0
                // Re-inserted at child position 1, so it returns below the first child of the
                // animated container.
                animatedView?.addView(collapsibleLayout, 1)
                headerView?.text = enabledText
                accentView?.enable()
            }

            interactionListener?.onModalitySet(device?.address, modality)
        }
    }

    /**
     * Shows the plain icon for an option: as the top compound drawable on a TextView, or as the
     * image on any other option view.
     */
    fun resetDrawable(id: Int) {
        val option = options[id]
        if (option is TextView) {
            option.setCompoundDrawablesWithIntrinsicBounds(null, layerDrawables[id], null, null)
        } else {
            (options[id] as ImageView).setImageDrawable(layerDrawables[id])
        }
    }

    /**
     * Mirror of resetDrawable using the ticked icon, so exactly one of the two is applied per
     * option.
     */
    fun setDrawable(id: Int) {
        val option = options[id]
        if (option is TextView) {
            option.setCompoundDrawablesWithIntrinsicBounds(null, tickedLayerDrawables[id], null, null)
        } else {
            (options[id] as ImageView).setImageDrawable(tickedLayerDrawables[id])
        }
    }

    /**
     * Index 0 to 11 of the option currently ticked, shared by the tap, accent-bar and restore
     * paths.
     */
    var selected = 0

    /**
     * Moves the tick, records the choice for the active accent, notifies the listener, and stores
     * the device code for that accent.
     */
    override fun onClick(v: View) {
        val prev = selected

        // Tag "7" selects option 7.
        selected = Integer.parseInt(v.tag as String)

        if (selected != prev) {
            setDrawable(selected)
            resetDrawable(prev)
            accentView?.setValue(selected)
        }

        // The accent being edited picks the slot: with accent 2 active, tapping option 4 sets
        // waveforms[2] to 4.
        val accentNumber = accentView?.selected

        if (accentNumber != null) {
            waveforms[accentNumber] = selected
        }

        // Called even when the tapped option was already selected.
        interactionListener?.onWaveformSet(device?.address, waveforms, selected)

        // Only accent 0 records a tracking label. Accents 0, 1 and 2 pin parseDevice to the local
        // datastore.
        if (waveCodes != null && accentNumber == 0) {
            val tracking: String?
            parseDevice?.put("waveform_0", waveCodes!![selected])
            // Labels run in groups of three: 0 to 2 Short, 3 to 5 Medium, 6 to 8 Long, 9 to 11
            // Extra, each rising in strength; any other index logs and yields null.
            tracking = when (selected) {
                0 -> "Short – Weak"
                1 -> "Short – Regular"
                2 -> "Short – Powerful"
                3 -> "Medium – Weak"
                4 -> "Medium – Regular"
                5 -> "Medium – Powerful"
                6 -> "Long – Weak"
                7 -> "Long – Regular"
                8 -> "Long – Powerful"
                9 -> "Extra – Sharp"
                10 -> "Extra – Triple"
                11 -> "Extra – Powerful"
                else -> null.also { SbLog.log("Unable to assign tracking property value for haptic waveform ID: Unknown waveform ID.") }
            }

            if (tracking != null) {
                // Only a known label is saved, under the accent 0 preference key.
                SharedPreferencesUtils.setString(context, "metronome_vibration_accent_0", tracking)
            }
            parseDevice?.pinInBackground()
        } else if (waveCodes != null && accentNumber == 1) {
            // The record keeps the device code from waveCodes, not the option index, matching how
            // restore reads it through waveformMap.
            parseDevice?.put("waveform_1", waveCodes!![selected])
            selected
            parseDevice?.pinInBackground()
        } else if (waveCodes != null && accentNumber == 2) {
            parseDevice?.put("waveform_2", waveCodes!![selected])
            selected
            parseDevice?.pinInBackground()
        } else {
            selected
            parseDevice
        }
    }

    /**
     * Plain option icons, indexed by waveform index.
     */
    val drawableIds = intArrayOf(
            R.drawable.ic_haptic_one,
            R.drawable.ic_haptic_two,
            R.drawable.ic_haptic_three,
            R.drawable.ic_haptic_four,
            R.drawable.ic_haptic_five,
            R.drawable.ic_haptic_six,
            R.drawable.ic_haptic_seven,
            R.drawable.ic_haptic_eight,
            R.drawable.ic_haptic_nine,
            R.drawable.ic_haptic_ten,
            R.drawable.ic_haptic_eleven,
            R.drawable.ic_haptic_twelve)

    /**
     * Icons handed to the accent bar, in the same order as the options.
     */
    val drawableTopIds = intArrayOf(
            R.drawable.ic_haptic_top_one,
            R.drawable.ic_haptic_top_two,
            R.drawable.ic_haptic_top_three,
            R.drawable.ic_haptic_top_four,
            R.drawable.ic_haptic_top_five,
            R.drawable.ic_haptic_top_six,
            R.drawable.ic_haptic_top_seven,
            R.drawable.ic_haptic_top_eight,
            R.drawable.ic_haptic_top_nine,
            R.drawable.ic_haptic_top_ten,
            R.drawable.ic_haptic_top_eleven,
            R.drawable.ic_haptic_top_twelve)

    /**
     * Selected variants of drawableIds, in the same order.
     */
    val tickedDrawableIds = intArrayOf(
            R.drawable.ic_haptic_one_sel,
            R.drawable.ic_haptic_two_sel,
            R.drawable.ic_haptic_three_sel,
            R.drawable.ic_haptic_four_sel,
            R.drawable.ic_haptic_five_sel,
            R.drawable.ic_haptic_six_sel,
            R.drawable.ic_haptic_seven_sel,
            R.drawable.ic_haptic_eight_sel,
            R.drawable.ic_haptic_nine_sel,
            R.drawable.ic_haptic_ten_sel,
            R.drawable.ic_haptic_eleven_sel,
            R.drawable.ic_haptic_twelve_sel)

    companion object {

        // Builds the fragment with its device arguments from BaseDeviceSubFragment.buildArgs;
        // onCreate reads them back.
        fun newInstance(device: PulseDevice): DeviceHapticsFragment {
            val fragment = DeviceHapticsFragment()
            fragment.arguments = BaseDeviceSubFragment.buildArgs(device)
            return fragment
        }
    }
}
