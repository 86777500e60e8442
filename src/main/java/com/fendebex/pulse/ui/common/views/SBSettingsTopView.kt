/*
 * A settings header panel that sets its own look in every constructor: 16 dp padding on each side,
 * the card view default elevation on Lollipop and later, and a background color read from the
 * theme's SBBackgroundColor attribute. The four constructors cover creation in code and inflation
 * from XML, with or without a default style. Each does this setup after the superclass has applied
 * any XML attributes, so this padding and background replace those given in a layout.
 */
package com.fendebex.pulse.ui.common.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.obroro.fendebex.R

class SBSettingsTopView : RelativeLayout {

    constructor(context: Context) : super(context) {
        // getDimension returns pixels as a float and toInt truncates it, so 32.5 px becomes 32.
        setPadding(
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt()
        )
        // Elevation is only set on API 21 and later, where View supports it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = resources.getDimension(androidx.cardview.R.dimen.cardview_default_elevation)
        }
        val colorToGet = intArrayOf(R.attr.SBBackgroundColor)
        val typedArray = getContext().obtainStyledAttributes(colorToGet)
        // If the theme lacks the attribute, the color is 0, which gives a fully transparent
        // background.
        val color = typedArray.getColor(0, 0)
        typedArray.recycle()
        setBackgroundColor(color)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setPadding(
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt()
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = resources.getDimension(androidx.cardview.R.dimen.cardview_default_elevation)
        }
        val colorToGet = intArrayOf(R.attr.SBBackgroundColor)
        val typedArray = getContext().obtainStyledAttributes(colorToGet)
        val color = typedArray.getColor(0, 0)
        typedArray.recycle()
        setBackgroundColor(color)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setPadding(
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt()
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = resources.getDimension(androidx.cardview.R.dimen.cardview_default_elevation)
        }
        val colorToGet = intArrayOf(R.attr.SBBackgroundColor)
        val typedArray = getContext().obtainStyledAttributes(colorToGet)
        val color = typedArray.getColor(0, 0)
        typedArray.recycle()
        setBackgroundColor(color)
    }

    /**
     * The four-argument View constructor exists only from API 21, so this constructor can only be
     * reached on API 21 and later.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        setPadding(
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt(),
            resources.getDimension(R.dimen.spacing_16dp).toInt()
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = resources.getDimension(androidx.cardview.R.dimen.cardview_default_elevation)
        }
        val colorToGet = intArrayOf(R.attr.SBBackgroundColor)
        val typedArray = getContext().obtainStyledAttributes(colorToGet)
        val color = typedArray.getColor(0, 0)
        typedArray.recycle()
        setBackgroundColor(color)
    }
}
