/*
 * Loads typefaces from the assets fonts folder by file name; the two named getters just pass fixed
 * file names to getTypeface.
 */
package com.fendebex.pulse.utilities

import android.content.Context
import android.graphics.Typeface

/**
 * Helper util for fonts
 */

object FontUtils {
    fun getTypeface(context: Context, fontFileName: String): Typeface? {
        return Typeface.createFromAsset(context.assets, "fonts/$fontFileName")
    }

    fun getNoteTypeface(context: Context): Typeface? {
        return getTypeface(context, "Metronome-Regular.otf")
    }

    fun getAccentTypeface(context: Context): Typeface? {
        return getTypeface(context, "accentfont.ttf")
    }
}
