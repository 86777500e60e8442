/*
 * Reports whether the calling thread's looper is the main looper.
 */
package com.obroro.ss.commons.util

import android.os.Looper

object MiscUtils {

    fun isMainThread(): Boolean {
        return Looper.myLooper() == Looper.getMainLooper()
    }
}
