/*
 * A CardView whose constructors all lead into the three-argument one, which applies a themed
 * background color, elevation and equal padding on all four sides. Each setVisibility call first
 * sets the minimum height to one third of the display height.
 */
package com.fendebex.pulse.ui.metronome.views

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.util.DisplayMetrics

import androidx.cardview.widget.CardView

import com.obroro.fendebex.R

class SBExternalSyncCardView : CardView {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedValue = getContext().obtainStyledAttributes(intArrayOf(R.attr.SBBackgroundGrey))
        // If the theme lacks SBBackgroundGrey, the default 0 gives a fully transparent background.
        val backgroundColor = typedValue.getColor(0, 0)
        setBackgroundColor(backgroundColor)
        // The TypedArray must be recycled once it has been read.
        typedValue.recycle()

        if (Build.VERSION.SDK_INT >= 21) {
            elevation = resources.getDimension(R.dimen.cardview_ext_sync_elevation)
        }
        val padding = resources.getDimension(R.dimen.cardview_ext_sync_padding).toInt()
        setContentPadding(padding, padding, padding, padding)
    }

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context) : this(context, null, 0)

    /**
     * The context must be an Activity, or the cast throws. On a 1920-pixel-tall display,
     * minimumHeight becomes 640.
     */
    override fun setVisibility(visibility: Int) {
        context?.let {
            val metrics = DisplayMetrics()
            val activity = it as Activity
            val display = activity?.windowManager?.defaultDisplay
            display?.getMetrics(metrics)

            minimumHeight = metrics.heightPixels / 3
        }

        super.setVisibility(visibility)
    }
}
