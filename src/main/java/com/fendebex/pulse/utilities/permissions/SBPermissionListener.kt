/*
 * Holds an optional application context and a logging flag fixed at false, and has no behaviour of
 * its own.
 */
package com.fendebex.pulse.utilities.permissions

import android.content.Context

class SBPermissionListener(private val applicationContext: Context?) {

    val TAG = this::class.java.simpleName

    val loggingActive = false
}
