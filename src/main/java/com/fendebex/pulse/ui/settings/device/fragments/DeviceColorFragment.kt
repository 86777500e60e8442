/*
 * Lets the user choose a light color for each of up to three accent slots on a PulseDevice and
 * toggle the device's discreet mode. onCreate reads the device from the arguments. onCreateView
 * then picks a four- or six-option layout and sizes the images array. onViewCreated fills that
 * array with the layout's color TextViews, seeds accentView from the device, and overwrites it
 * asynchronously from the local Parse datastore. A touch on a color, or a selection in accentView,
 * moves the tick drawable and sends the color through interactionListener. Only a touch also
 * writes the code to the Parse row and shared preferences.
 */
package com.fendebex.pulse.ui.settings.device.fragments

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.parse.ParseObject
import com.parse.ParseQuery
import com.fendebex.pulse.ui.common.views.TealSwitchCompat
import com.fendebex.pulse.ui.settings.device.DeviceColorView
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.fendebex.pulse.utilities.sbpulse.PulseDevice
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SharedPreferencesUtils

class DeviceColorFragment : BaseDeviceSubFragment(), View.OnTouchListener {
    /**
     * One TextView per color option, indexed like drawableIds, tickedDrawableIds and colors. It is
     * lateinit, so onCreateView must run before onViewCreated, setDrawable or resetDrawable touch
     * it.
     */
    private lateinit var images: Array<TextView>
    var accentView: DeviceColorView? = null
    /**
     * Number of color options shown, set to 4 or 6 in onCreateView. Only index 0 to 3 exist when
     * it is 4.
     */
    var buttonSize = 1
    var collapsibleView: ViewGroup? = null
    override var device: PulseDevice? = null
    /**
     * Maps an option index to the code sent and stored; here option i maps to code i.
     */
    val colors = intArrayOf(0, 1, 2, 3, 4, 5)
    override var parseDevice: ParseObject? = null

    /**
     * Index of the option that currently shows the tick drawable.
     */
    var selected = 0

    private val drawableIds = intArrayOf(R.drawable.ic_white_wheel, R.drawable.ic_green_wheel, R.drawable.ic_blue_wheel,
            R.drawable.ic_pink_wheel, R.drawable.ic_no_color_wheel, R.drawable.ic_azure_wheel)

    /**
     * Tick variants of drawableIds, in the same order, so setDrawable and resetDrawable can swap
     * by index.
     */
    private val tickedDrawableIds = intArrayOf(R.drawable.ic_white_wheel_tick, R.drawable.ic_green_wheel_tick, R.drawable.ic_blue_wheel_tick,
            R.drawable.ic_pink_wheel_tick, R.drawable.ic_no_color_wheel_tick, R.drawable.ic_azure_wheel_tick)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If there are no arguments, device stays null and onCreateView falls back to the
        // four-option layout.
        device = arguments?.getParcelable("pulse")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View

        if (device != null) {
            // Only devices reporting floating-point BPM support get the six-option layout with the
            // extra no-color and azure entries.
            if (device!!.supportsFloatingPointBPM()) {
                view = inflater.inflate(R.layout.fragment_device_color_six_options, container, false)
                buttonSize = 6
            } else {
                view = inflater.inflate(R.layout.fragment_device_color, container, false)
                buttonSize = 4
            }
        } else {
            view = inflater.inflate(R.layout.fragment_device_color, container, false)
            buttonSize = 4
        }

        val buttonList = arrayListOf<TextView>()
        (0 until buttonSize).mapTo(buttonList) { TextView(context) }

        images = buttonList.toTypedArray()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textView = view.findViewById<TextView>(R.id.textView)
        this.accentView = view.findViewById(R.id.topView)
        val descriptionView = view.findViewById<TextView>(R.id.descriptionView)


        textView.setText(resources.getString(R.string.ONBOARDING_CUSTOMIZE_IT_LIGHTS))

        val descOff = resources.getString(R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_LED_METRONOME_ON_OFF_ENABLED)
        val descOn = resources.getString(R.string.DEVICE_SETTINGS_MENU_ITEM_FOOTER_LED_METRONOME_ON_OFF_DISABLED)

        val drawableIds = intArrayOf(R.drawable.ic_white_wheel, R.drawable.ic_green_wheel, R.drawable.ic_blue_wheel,
                R.drawable.ic_pink_wheel, R.drawable.ic_no_color_wheel, R.drawable.ic_azure_wheel)
        accentView?.setDrawableIds(drawableIds)

        var code = this.device?.firstColorCode ?: 0
        // A first color code of 6 is shown as option 5, so with firstColorCode 6 the accent view
        // starts at index 5.
        if (code == 6) {
            code = 5
        }
        accentView?.setValue(0, code)
        // Read back from accentView rather than using code, so the tick matches the value the view
        // actually holds.
        selected = accentView?.getValue(0) ?: 0

        if (images != null) {
            images[0] = view.findViewById(R.id.textViewWhite)
            images[1] = view.findViewById(R.id.textViewGreen)
            images[2] = view.findViewById(R.id.textViewBlue)
            images[3] = view.findViewById(R.id.textViewPink)
            // Only the six-option layout contains the no-color and azure views, so these slots
            // stay placeholders otherwise.
            if (buttonSize > 4) {
                images[4] = view.findViewById(R.id.textViewNoColor)
                images[5] = view.findViewById(R.id.textViewAzure)
            }
        }

        setDrawable(selected)

        for (textView in images) {
            textView.setOnTouchListener(this)
        }

        // Called when the accent view changes. It moves the tick and sends the color for the
        // view's current slot, but, unlike onTouch, it does not write to parseDevice or
        // preferences.
        accentView?.setOnAccentSelectionListener(object : DeviceColorView.AccentSelectionListener {
            override fun onAccentSelection(selected: Int) {
                val last = this@DeviceColorFragment.selected
                this@DeviceColorFragment.selected = selected

                if (this@DeviceColorFragment.selected != last) {
                    setDrawable(this@DeviceColorFragment.selected)
                    resetDrawable(last)
                }

                val hand : Int? = accentView?.selected

                hand?.let {
                    interactionListener?.onRGBSent(device?.address, it, colors[this@DeviceColorFragment.selected], device?.hardwareRevisionString)
                }

            }
        }
        )

        // Looks up the stored row whose uuid equals the device address. The callback runs later
        // and overrides the values seeded from firstColorCode above.
        val query = ParseQuery.getQuery<ParseObject>("devices")
        query.fromLocalDatastore()
        query.whereEqualTo("uuid", device?.address)
        query.getFirstInBackground { outDevice, e ->
            if (e == null && outDevice != null) {
                parseDevice = outDevice

                var code0 : Int = outDevice.getInt("colorCodeOne")
                var code1 : Int = outDevice.getInt("colorCodeTwo")
                var code2 : Int = outDevice.getInt("colorCodeThree")

                // Stored codes of 6 or more fall back to 0 here, so a stored 7 shows as option 0.
                // This differs from the 6 to 5 rule used for firstColorCode.
                if (code0 >= 6) {
                    code0 = 0
                }
                if (code1 >= 6) {
                    code1 = 0
                }
                if (code2 >= 6) {
                    code2 = 0
                }

                accentView?.setValue(0, code0)
                accentView?.setValue(1, code1)
                accentView?.setValue(2, code2)

                // Clears every tick first, because the earlier seeded selection may differ from
                // the stored slot 0 value that is ticked next.
                for (i in 0 until buttonSize) {
                    resetDrawable(i)
                }

                selected = accentView?.getValue(0) ?: 0
                setDrawable(selected)
            }
        }

        val switchView = view.findViewById<TealSwitchCompat>(R.id.switchView)
        collapsibleView = view.findViewById(R.id.mainView)
        val parentView = view.findViewById<ViewGroup>(R.id.parentView)

        // Checked means discreet mode is off. When discreet mode is on, the color area is removed
        // from the parent and accentView is disabled.
        if (device != null) {
            if (device!!.discreetMode == false) {
                switchView.isChecked = true
            } else {
                switchView.isChecked = false
                accentView?.disable()
                descriptionView.text = descOn
                parentView.removeView(collapsibleView)
            }
        }

        // The CHANGING transition animates the parent's resize when collapsibleView is removed or
        // re-added below.
        val transition = LayoutTransition()
        transition.enableTransitionType(LayoutTransition.CHANGING)
        parentView.layoutTransition = transition

        switchView.setOnCheckedChangeListener { _, isChecked ->
            val newValue = !isChecked
            device?.let {
                it.discreetMode = newValue
            }

            if (!isChecked) {
                parentView.removeView(collapsibleView)
                descriptionView.text = descOn
                accentView?.disable()
            } else {
                // Re-inserted at child index 1, which relies on the parent layout's child order to
                // restore its original position.
                parentView.addView(collapsibleView, 1)
                descriptionView.text = descOff
                accentView?.enable()
            }

            val device = device

            if (device != null) {
                // Devices without metronome modality get a plain discreet-mode call and a local
                // save. Others get a modality code from discreet mode and isVibrating: on with no
                // vibration gives 3, on with vibration gives 1, off with vibration gives 0, and
                // off with no vibration gives 2.
                if (!device.supportsMetronomeModality()) {
                    interactionListener?.onDiscreetModeSet(this.device?.address, newValue)
                    this.device?.let {
                        ParseUtilities.saveDeviceLocally(it)
                    }
                } else {
                    val pulseDevice = this.device
                    if (pulseDevice != null) {
                        val isRhythm = pulseDevice.isVibrating
                        if (newValue) {
                            // discreet mode is on
                            if (!isRhythm) {
                                interactionListener?.onModalitySet(this.device?.address, 3);
                            } else {
                                interactionListener?.onModalitySet(this.device?.address, 1);
                            }
                        } else {
                            // discreet mode is off
                            if (isRhythm) {
                                interactionListener?.onModalitySet(this.device?.address, 0);
                            } else {
                                interactionListener?.onModalitySet(this.device?.address, 2);
                            }
                        }
                    }

                }
            }
        }
    }

    fun setDrawable(id: Int) {
        // The bound check skips indexes beyond the option count, for example a stored code 5 in
        // the four-option layout.
        if (id < images.size)
            images[id].setCompoundDrawablesWithIntrinsicBounds(0, tickedDrawableIds[id], 0, 0)
    }

    fun resetDrawable(id: Int) {
        if (id < images.size)
            images[id].setCompoundDrawablesWithIntrinsicBounds(0, drawableIds[id], 0, 0)
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Only the initial press selects a color; returning false lets other events pass on.
        if (event.action != MotionEvent.ACTION_DOWN) {
            return false
        }

        val last = selected

        // Matches the touched view by id. If no TextView matches, selected keeps its previous
        // value.
        for (i in images.indices) {
            if (images[i].id == v.id) {
                selected = i
            }
        }

        if (selected != last) {
            setDrawable(selected)
            resetDrawable(last)
            // Pushes the newly chosen option into accentView so its display follows the tapped
            // color.
            accentView?.setValue(selected)
        }

        // The color is sent even when the same option is tapped again, so a repeat tap re-sends
        // the current value.
        val hand : Int? = accentView?.selected

        hand?.let {
            interactionListener?.onRGBSent(device?.address, it, colors[selected], device?.hardwareRevisionString)
        }

        // Persisting happens only once the datastore query has found a row. Slot 0, 1 and 2 map to
        // colorCodeOne, colorCodeTwo and colorCodeThree and to the matching preferences key.
        if (parseDevice != null) {
            when (hand) {
                0 -> {
                    parseDevice?.put("colorCodeOne", colors[selected])
                    SharedPreferencesUtils.setInt(context, "metronome_light_accent_0", colors[selected])
                }
                1 -> {
                    parseDevice?.put("colorCodeTwo", colors[selected])
                    SharedPreferencesUtils.setInt(context, "metronome_light_accent_1", colors[selected])
                }
                2 -> {
                    parseDevice?.put("colorCodeThree", colors[selected])
                    SharedPreferencesUtils.setInt(context, "metronome_light_accent_2", colors[selected])
                }
            }
            // Pins the changed row to the local datastore in the background; nothing here waits
            // for the result.
            parseDevice?.pinInBackground()
        }

        return true
    }

    companion object {
        /**
         * Packs the device into the fragment's arguments so onCreate can read it back.
         */
        fun newInstance(device: PulseDevice): DeviceColorFragment {
            val fragment = DeviceColorFragment()
            fragment.arguments = BaseDeviceSubFragment.buildArgs(device)
            return fragment
        }
    }
}
