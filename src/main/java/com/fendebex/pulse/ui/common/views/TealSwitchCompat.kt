/*
 * A SwitchCompat that recolors its thumb and track on every setChecked call: teal resources when
 * checked, gray resources when unchecked. Each color is multiplied into the existing drawable.
 */
package com.fendebex.pulse.ui.common.views

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.obroro.fendebex.R

class TealSwitchCompat : SwitchCompat {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The tint is changed before super.setChecked, so the new colors are already in place when the
     * base class updates its state.
     */
    override fun setChecked(checked: Boolean) {
        changeColor(checked)
        super.setChecked(checked)
    }

    /**
     * Both colors are read from resources on each call. A null thumb or track drawable is skipped,
     * not tinted.
     */
    private fun changeColor(checked: Boolean) {
        val thumbColor: Int
        val trackColor: Int

        if (checked) {
            thumbColor = ContextCompat.getColor(context, R.color.SBSwitchTealThumbColor)
            trackColor = ContextCompat.getColor(context, R.color.SBSwitchTealTrackColor)
        } else {
            thumbColor = ContextCompat.getColor(context, R.color.SBSwitchGrayThumbColor)
            trackColor = ContextCompat.getColor(context, R.color.SBSwitchGrayTrackColor)
        }

        thumbDrawable?.let {
            // MULTIPLY scales each drawable pixel by the color, so drawable shading is kept and
            // not replaced by a flat fill.
            it.setColorFilter(thumbColor, PorterDuff.Mode.MULTIPLY)
        }
        trackDrawable?.let {
            it.setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY)
        }
    }
}
