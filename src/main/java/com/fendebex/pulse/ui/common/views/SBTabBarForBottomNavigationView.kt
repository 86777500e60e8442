/*
 * Customizes a Material bottom navigation bar: each construction inflates a fixed tab menu, then
 * applies one color list to both labels and icons. On Lollipop and later it also sets zero
 * elevation and a ripple item background. setElevationInDp can raise the elevation afterwards.
 * reset() clears the menu and reruns the same setup, which restores every removed tab and drops
 * the elevation back to zero.
 */
package com.fendebex.pulse.ui.common.views

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fendebex.pulse.utilities.MeasureUtils
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.VersionUtils

class SBTabBarForBottomNavigationView : BottomNavigationView {
    var attrs: AttributeSet? = null
    var defStyleAttr: Int? = null

    constructor(context: Context) : super(context) {
        setupMenu()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupMenu()
        // Only the two- and three-argument constructors keep attrs; the one-argument constructor
        // leaves it null.
        this.attrs = attrs
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupMenu()
        this.attrs = attrs
    }

    /**
     * This runs from every constructor and from reset(), so anything it sets overrides earlier
     * changes to the menu, colors or elevation.
     */
    private fun setupMenu() {
        if (context != null) {
            inflateMenu(R.menu.menu_bottom_tab_navigation_items)
            val colorStateList: ColorStateList? = ContextCompat.getColorStateList(context, R.color.colors_palette_sb_tab_bar)
            itemTextColor = colorStateList
            itemIconTintList = colorStateList

            if (VersionUtils.isLollipoOrUp()) {
                elevation = 0.0f
                itemBackgroundResource = R.drawable.ripple_teal_unbounded_drawable
            }
        }
    }

    /**
     * The density and dp value go to MeasureUtils.dpToPixels, and the result becomes the float
     * elevation; below Lollipop the call does nothing.
     */
    fun setElevationInDp(elevationInDp: Int) {
        if (VersionUtils.isLollipoOrUp()) {
            elevation = MeasureUtils.dpToPixels(context.resources.displayMetrics.density, elevationInDp).toFloat()
        }
    }

    fun removeItem(itemId: Int) {
        menu.removeItem(itemId)
    }

    /**
     * Clearing first stops inflateMenu from adding a second copy of each item.
     */
    fun reset() {
        menu.clear()
        setupMenu()
    }

}
