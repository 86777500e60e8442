/*
 * Loads a drawable resource scaled down to about screen size: the bounds are read first without
 * decoding pixels, then a power-of-two sample size is chosen, and the real decode uses it.
 */
package com.obroro.ss.commons.util

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

object BitmapUtils {

    /**
     * Doubles the factor while half of each dimension divided by it still reaches the target. For
     * a 4320x7680 image on a 1080x1920 screen, the loop goes 1, 2, 4 and returns 4.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    fun decodeSampledBitmapFromResource(res: Resources, resId: Int): Bitmap {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeResource(res, resId, options)
        // Calculate inSampleSize for the screen's size
        options.inSampleSize = calculateInSampleSize(options, res.displayMetrics.widthPixels, res.displayMetrics.heightPixels)
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeResource(res, resId, options)
    }
}
