/*
 * A clickable, focusable settings row whose appearance comes only from XML attributes. The two
 * attribute-taking constructors read the MyLayout styleable once and then apply, in order, the
 * ripple background, an optional separator, the icon and a minimum height chosen by row type. The
 * code-only constructors just enable clicks and focus. Disabling clicks later also removes the
 * ripple background.
 */
package com.fendebex.pulse.ui.common.views

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.obroro.fendebex.R

/*
SBSettingsRowView is a common view that render the main settings row of the Settings screen.
*/
class SBSettingsRowView : ConstraintLayout {

    private var titleResourceId: Int? = null
    private var iconType: Int? = null
    private var iconResourceId: Int? = null

    constructor(context: Context, titleResourceId: Int, iconType: Int, iconResourceId: Int?) : super(context) {
        isClickable = true
        isFocusable = true
    }

    constructor(context: Context, titleResourceId: Int) : super(context) {
        isClickable = true
        isFocusable = true
    }

    constructor(context: Context) : super(context) {
        isClickable = true
        isFocusable = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isClickable = true
        isFocusable = true
        loadStyledAttributesAndSetTheUI(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isClickable = true
        isFocusable = true
        loadStyledAttributesAndSetTheUI(context, attrs)
    }

    /**
     * Attributes are read by index: 0 is the separator (default false), 1 the icon resource
     * (default -1), 2 the ripple (default true) and 3 the row type (default small). The array is
     * recycled before the setters run, and a read failure recycles it and rethrows.
     */
    private fun loadStyledAttributesAndSetTheUI(context: Context, attrs: AttributeSet) {
        // Loading attributes
        val themeAttrs = context.theme.obtainStyledAttributes(attrs, R.styleable.MyLayout, 0, 0)
        try {
            val isRippleEffectEnabled: Boolean? = themeAttrs.getBoolean(2, true)
            val dividingDecoratorColorEnabled: Boolean? = themeAttrs.getBoolean(0, false)
            val iconId: Int? = themeAttrs.getResourceId(1, -1)
            val rowType: Int? = themeAttrs.getInt(3, ICON_TYPE_SMALL)
            // Freeing memory
            themeAttrs.recycle()

            // Setting layout
            this.setRippleEffectEnabled(isRippleEffectEnabled)
            this.setDividingDecoratorEnabled(dividingDecoratorColorEnabled)
            this.setIconId(iconId)
            this.setRowType(rowType)
        } catch (e: Throwable) {
            themeAttrs.recycle()
            throw e
        }
    }

    /**
     * Turning clicks off drops the ripple background, but turning them back on does not restore
     * it.
     */
    override fun setClickable(clickable: Boolean) {
        super.setClickable(clickable)
        if (!clickable) {
            setRippleEffectEnabled(false)
        }
    }

    /**
     * Null leaves the background untouched. Before Lollipop the selectable background is taken
     * from AppTheme rather than the current theme. From Lollipop on a bounded ripple drawable is
     * used, and false clears the background.
     */
    private fun setRippleEffectEnabled(value: Boolean?) {
        value?.run {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (this) {
                    val typedArray = context.theme.obtainStyledAttributes(R.style.AppTheme, intArrayOf(R.attr.mainsettings_selectable_background))
                    val drawable = ContextCompat.getDrawable(context, typedArray.getResourceId(0, 0))
                    typedArray.recycle()

                    background = drawable
                } else {
                    background = null
                }
            } else if (this) {
                setBackgroundResource(R.drawable.ripple_teal_bounded_drawable)
            } else {
                setBackgroundResource(0)
            }
        }
    }

    private fun setDividingDecoratorEnabled(value: Boolean?) {
        value?.let {
            if (value) {
                // The separator is inflated without a parent, so addView gives it default layout
                // params rather than those of its layout root.
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val separatorLayout = inflater.inflate(R.layout.separator_settings, null)
                val set = ConstraintSet()
                set.connect(separatorLayout.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                set.setGuidelineEnd(1, 0)

                set.applyTo(this)
                this.addView(separatorLayout)
            }
        }
    }

    private fun setIconId(iconId: Int?) {
    }

    /**
     * Small rows use the settings row height and big rows the details minimum height as
     * minimumHeight; any other value keeps the current minimum.
     */
    private fun setRowType(rowType: Int?) {
        rowType?.let {
            when (it) {
                ICON_TYPE_SMALL -> this.minimumHeight = resources.getDimensionPixelSize(R.dimen.app_settings_row_height)
                ICON_TYPE_BIG -> this.minimumHeight = resources.getDimensionPixelSize(R.dimen.settings_details_row_min_height)
                else -> {
                }
            }
        }
    }

    companion object {
        val TAG: String = SBSettingsRowView::class.java.simpleName

        /**
         * These values are compared against attribute index 3 in setRowType.
         */
        const val ICON_TYPE_SMALL = 0
        const val ICON_TYPE_BIG = 1
    }
}
