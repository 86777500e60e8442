/*
 * Compares the running API level with fixed release codes, some as exact matches and some as
 * at-least checks, and checks version-string shape.
 */
package com.obroro.ss.commons.util

import android.os.Build

object VersionUtils {
    fun isLollipop(): Boolean = (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP)

    fun isLollipoOrUp(): Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)

    fun isNougatOrUp(): Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)

    fun isMarshmallow(): Boolean = (Build.VERSION.SDK_INT == Build.VERSION_CODES.M)

    fun isMarshmallowOrUp(): Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)

    fun isOreoOrUp(): Boolean = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)

    /**
     * "1.2.3" and "1.2.3." give three parts once trailing empties are dropped, so both are true;
     * "1.2" and "" are false.
     */
    fun isValidVersionByItsLength(string: String): Boolean {
        val numberOfDots = string.split(Regex("\\.")).dropLastWhile { it.isEmpty() }.toTypedArray()
        return when {
            numberOfDots.isNotEmpty() -> numberOfDots.size == 3
            else -> false
        }
    }
}
