/*
 * Shows a device's connection and battery status as one icon, with an optional loading animation
 * over it. init runs in every constructor, adds the ImageView first and reads the theme's enabled
 * and disabled tints. onFinishInflate then takes the indicator from the inflated XML children,
 * which are added later and so are drawn above the icon. The public setters store a state code
 * plus charging and battery values, and updateState redraws the icon, tint, battery background and
 * indicator from those fields.
 */
package com.fendebex.pulse.ui.common.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.LevelListDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.wang.avi.AVLoadingIndicatorView
import com.wang.avi.indicators.BallPulseSyncIndicator
import com.wang.avi.indicators.BallScaleIndicator
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SbLog

class SBPulseStatusView : FrameLayout {

    /**
     * Indexed by sensor count minus two, so 2 devices maps to index 0 and 10 devices to index 8.
     */
    private val multipleDevices = intArrayOf(
        R.drawable.ic_two_devices,
        R.drawable.ic_three_devices,
        R.drawable.ic_four_devices,
        R.drawable.ic_five_devices,
        R.drawable.ic_six_devices,
        R.drawable.ic_seven_devices,
        R.drawable.ic_eight_devices,
        R.drawable.ic_nine_devices,
        R.drawable.ic_ten_devices
    )

    private var indicatorView: AVLoadingIndicatorView? = null
    private var imageView: ImageView? = null

    private var isCharging = false
    /**
     * -1 matches none of the state codes, so updateState draws nothing until a setter assigns a
     * state.
     */
    private var state = -1
    private var batteryLevel = 0
    private var enabledColor = 0
    private var disabledColor = 0
    private var isFullyCharged = false

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The cast throws if the inflated children hold no view with this id. When the view is
        // built in code this method never runs, and the safe calls below then skip the indicator.
        indicatorView = findViewById<View>(R.id.indicatorView) as AVLoadingIndicatorView
        indicatorView?.visibility = View.GONE
    }

    private fun init(context: Context) {
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        imageView = ImageView(context)
        imageView?.background = null
        imageView?.layoutParams = lp
        addView(imageView)
        imageView?.setImageResource(R.drawable.ic_standard)
        val typedArray = context.obtainStyledAttributes(
            intArrayOf(
                R.attr.SBPrimaryColor,
                R.attr.SBInactiveColor
            )
        )
        // Indexes 0 and 1 follow the order of the attribute array above, and white is used when
        // the theme lacks an attribute.
        enabledColor = typedArray.getColor(0, Color.WHITE)
        disabledColor = typedArray.getColor(1, Color.WHITE)
        typedArray.recycle()
        imageView?.setColorFilter(disabledColor)
    }

    /**
     * Stores the level and redraws; only the CONNECTED branch reads the level, so in other states
     * the value just waits for the next connection.
     */
    fun setBatteryLevel(batteryLevel: Int) {
        this.batteryLevel = batteryLevel
        updateState()
    }

    fun getBatteryLevel(): Int {
        return batteryLevel
    }

    private fun updateState() {
        if (state == CONNECTED) {
            indicatorView?.visibility = View.INVISIBLE
            imageView?.setBackgroundResource(R.drawable.battery_level)
            val backgroundDrawable = imageView?.background as LevelListDrawable
            // Integer division gives 0 at 100%, 5 at 73% ((100-73)/5 = 27/5) and 20 at 0%, so a
            // higher level is shown for an emptier battery.
            backgroundDrawable.level = (100 - batteryLevel) / 5
            isFullyCharged = batteryLevel == 100
            // Above 10% the icon takes the enabled tint. At 10% or less, a charging device shows
            // the power icon untinted, and otherwise the critical icon is tinted red.
            if (batteryLevel > 10) {
                imageView?.setColorFilter(enabledColor)
                if (isCharging) {
                    imageView?.setImageResource(R.drawable.ic_power)
                } else {
                    imageView?.setImageResource(R.drawable.ic_standard)
                }
            } else {
                if (isCharging) {
                    imageView?.setImageResource(R.drawable.ic_power)
                    imageView?.clearColorFilter()
                } else {
                    imageView?.setImageResource(R.drawable.ic_critical)
                    imageView?.setColorFilter(Color.RED)
                }
            }
        } else if (state == SEARCHING) {
            imageView?.background = null
            imageView?.setColorFilter(enabledColor)
            imageView?.setImageResource(R.drawable.ic_ring)
            // Searching and connecting differ only in the animation type and in how the indicator
            // is made visible.
            indicatorView?.smoothToShow()
            indicatorView?.indicator = BallScaleIndicator()
            indicatorView?.show()
        } else if (state == CONNECTING) {
            imageView?.background = null
            imageView?.setColorFilter(enabledColor)
            imageView?.setImageResource(R.drawable.ic_ring)
            indicatorView?.visibility = View.VISIBLE
            indicatorView?.smoothToShow()
            indicatorView?.indicator = BallPulseSyncIndicator()
        } else if (state == RECONNECTING) {
            SbLog.logw(TAG, "Reconnecting state up must be implemented for it to work!")
        } else if (state == SETTING_UP) {
            SbLog.logw(TAG, "Setting state up must be implemented for it to work!")
        } else if (state == DISCONNECTED) {
            // Disconnected hides the animation, greys the icon and drops the battery background.
            indicatorView?.smoothToHide()
            imageView?.setColorFilter(disabledColor)
            imageView?.background = null
            imageView?.setImageResource(R.drawable.ic_standard)
        }
    }

    fun setSearching() {
        // The guard keeps repeated calls from restarting the animation, and entering this state
        // clears the charging flag.
        if (state != SEARCHING) {
            state = SEARCHING
            isCharging = false
            updateState()
        }
    }

    fun setConnecting() {
        if (state != CONNECTING) {
            state = CONNECTING
            isCharging = false
            updateState()
        }
    }

    fun setConnected(connected: Boolean?, isCharging: Boolean, batteryLevel: Int) {
        // The !! throws on null. On false, the stored charging flag and level are kept, and every
        // call redraws because there is no same-state guard.
        if (connected!!) {
            state = CONNECTED
            this.isCharging = isCharging
            this.batteryLevel = batteryLevel
        } else {
            state = DISCONNECTED
        }
        updateState()
    }

    fun setConnectedToMultiple(sensors: Int) {
        // Counts outside 2..10 are ignored; for example, 5 draws multipleDevices[3]. A later
        // updateState, such as one from setBatteryLevel, overwrites this icon.
        if (sensors <= 10 && sensors >= 2) {
            imageView?.background = null
            imageView?.setColorFilter(enabledColor)
            imageView?.setImageResource(multipleDevices[sensors - 2])
        }
    }

    companion object {

        private val TAG = SBPulseStatusView::class.java.simpleName
        /**
         * Distinct codes, compared one by one in updateState.
         */
        private const val CONNECTED = 0
        private const val DISCONNECTED = 1
        private const val CONNECTING = 2
        private const val SEARCHING = 3
        private const val SETTING_UP = 4
        private const val RECONNECTING = 5
    }
}
