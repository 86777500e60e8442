/*
 * Sizes and animates every dialog built on this base. When the dialog starts, its window takes its
 * width and height from the two helpers and a bottom animation style. Phones fill the screen, and
 * tablets get a fixed 362 by 585 dp box.
 */
package com.fendebex.pulse.ui.base

import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.fendebex.pulse.utilities.MeasureUtils
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.ContextUtils

/**
 * base DialogFragment
 * Base class for DialogFragment
 */
open class BaseDialogFragment : DialogFragment() {

    override fun onStart() {
        super.onStart()
        // The dialog and its window are both asserted non-null here, so this throws if either is
        // missing when onStart runs.
        val dialog = dialog!!
        val window = dialog.window
        val attributes = window!!.attributes.apply {
            this.width = getDialogWidth()
            this.height = getDialogHeight()
            this.windowAnimations = R.style.dialogBottomAnimation
        }
        window.attributes = attributes
    }

    private fun getDialogWidth(): Int {
        return if (!ContextUtils.isTablet(context)) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else resources.displayMetrics.scaledDensity.let {
            MeasureUtils.dpToPixels(it, 362)
        }
    }

    private fun getDialogHeight(): Int {
        return if (!ContextUtils.isTablet(context)) {
            ViewGroup.LayoutParams.MATCH_PARENT
        } else resources.displayMetrics.scaledDensity.let {
            MeasureUtils.dpToPixels(it, 585)
        }
    }
}
