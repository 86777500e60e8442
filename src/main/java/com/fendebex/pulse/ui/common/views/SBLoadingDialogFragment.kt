/*
 * Builds a non-cancelable loading dialog entirely in code. A teal LinearLayout centers one 200 dp
 * square animated indicator, and the animation is started before the view is returned, so it is
 * already running when the dialog appears.
 */
package com.fendebex.pulse.ui.common.views

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.fendebex.pulse.utilities.MeasureUtils
import com.wang.avi.AVLoadingIndicatorView
import com.wang.avi.indicators.BallScaleMultipleIndicator
import com.obroro.fendebex.R

class SBLoadingDialogFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back presses and outside touches cannot dismiss this dialog, so the caller must dismiss
        // the fragment when loading ends.
        setCancelable(false)
        val linearLayout = LinearLayout(activity)
        val avLoadingIndicatorView = AVLoadingIndicatorView(activity)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.gravity = Gravity.CENTER
        // The !! throws if the fragment is not attached; both colors below are resolved from this
        // context.
        val context = context!!
        linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.SBTealDarker))
        linearLayout.addView(avLoadingIndicatorView)

        // Config the View size to 200x200 dp
        val size = MeasureUtils.dpToPixels(resources.displayMetrics.density, 200)
        val layoutParams = LinearLayout.LayoutParams(size, size)
        // Gravity on the child's params centers the indicator within the horizontal row.
        layoutParams.gravity = Gravity.CENTER

        avLoadingIndicatorView.layoutParams = layoutParams

        // Set the animation
        avLoadingIndicatorView.indicator = BallScaleMultipleIndicator()
        avLoadingIndicatorView.setIndicatorColor(ContextCompat.getColor(context, R.color.SBTeal))

        // Start Animation
        avLoadingIndicatorView.show()
        return linearLayout
    }
}
