/*
 * Device queries: a display name from the build model, and whether the package manager reports
 * MIDI or the features a fast audio path needs. The feature checks return false for a null context
 * or below Marshmallow.
 */
package com.obroro.ss.commons.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import kotlin.jvm.JvmStatic

object DeviceUtils {

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // When a model is present, it alone is returned, capitalized; the manufacturer is used
        // only without one.
        return if (model != null) {
            model.capitalize()
        } else {
            manufacturer.capitalize() + " " + model
        }
    }

    fun deviceSupportsMidi(context: Context?): Boolean {
        return if (context != null && VersionUtils.isMarshmallowOrUp() && context.packageManager != null) {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_MIDI)
        } else {
            false
        }
    }

    @JvmStatic
    fun deviceSupportsFastAudioPath(context: Context?): Boolean {
        // Returns true only when both the pro audio and the low-latency audio features are
        // reported; a device without pro audio returns false before low latency is checked.
        if (context != null && context.packageManager != null && VersionUtils.isMarshmallowOrUp()) {
            val hasProAudio = context.packageManager?.hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO)
            if (hasProAudio == null) {
                throw NullPointerException()
            }
            if (!hasProAudio) {
                return false
            }
            val hasLowLatencyAudio = context.packageManager?.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)
            if (hasLowLatencyAudio == null) {
                throw NullPointerException()
            }
            if (hasLowLatencyAudio) {
                return true
            }
        }
        return false
    }
}
