/*
 * Static helpers for permission checks. The battery-optimization check returns early in four
 * cases: a null activity, a release before Marshmallow, an app already exempt, or a stored
 * opt-out. Otherwise it shows a dialog. Declining stores the opt-out in shared preferences so
 * later calls skip the dialog, accepting opens system settings, and the neutral button only
 * dismisses, so the dialog appears again next time. checkIfPermissionGranted compares the platform
 * permission result with PERMISSION_GRANTED.
 */
package com.fendebex.pulse.utilities.permissions

import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

import com.afollestad.materialdialogs.MaterialDialog
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.obroro.ss.commons.util.VersionUtils

class SBPermissionUtils {
    companion object {

        @TargetApi(Build.VERSION_CODES.M)
        fun checkAllPermissionsForConnectingAPulseDevice(targetActivity: Activity?) {

            // The only check run for connecting a device is the battery-optimization prompt.
            checkIgnoreBatteryOptimizations(targetActivity)
        }

        /*
         * for M or later
         * to ignore battery optimisations
         *
         * check if permission was already granted, don't show the popup
         * otherwise ask the user
         **/
        @TargetApi(Build.VERSION_CODES.M)
        fun checkIgnoreBatteryOptimizations(targetActivity: Activity?) {
            if (targetActivity == null) {
                return
            }

            // check only for M or later
            if (!VersionUtils.isMarshmallowOrUp()) {
                return
            }

            // if it was already set
            // no need to ask the user
            val powerManager = targetActivity.getSystemService(Context.POWER_SERVICE) as PowerManager?
            if (powerManager?.isIgnoringBatteryOptimizations(targetActivity.packageName) == true) {
                return
            }

            // This flag is only ever set by the negative button below.
            if (SharedPreferencesUtils.getBoolean(targetActivity, "never_ignore_battery_optimizations", false)) {
                return
            }

            // Because the dialog is not cancelable, the user must pick one of the three buttons.
            MaterialDialog.Builder(targetActivity)
                    .cancelable(false)
                    .title(R.string.BATTERY_OPTIMISATION_POPUP_HEADER)
                    .content(R.string.BATTERY_OPTIMISATION_POPUP_DESCRIPTION)
                    .negativeText(R.string.FIRMWARE_UPDATE_AVAILABLE_PROMPT_DECLINE)
                    .neutralText(R.string.BATTERY_OPTIMISATION_IGNORE)
                    .positiveText(R.string.FIRMWARE_UPDATE_AVAILABLE_PROMPT_AFFIRMATIVE)
                    .onPositive { dialog, _ ->
                        val intent = Intent()
                        // This opens the general settings list, where the user must find the app,
                        // rather than a request for this package.
                        intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        targetActivity.startActivity(intent)
                        dialog?.dismiss()
                    }
                    .onNeutral { dialog, which ->
                        dialog?.dismiss()
                    }
                    .onNegative { dialog, which ->
                        SharedPreferencesUtils.setBoolean(targetActivity, "never_ignore_battery_optimizations", true)
                        dialog?.dismiss()
                    }
                    .show()
        }

        fun checkIfPermissionGranted(context: Context, permission: String): Boolean {
            // checkCallingOrSelfPermission checks the calling process during IPC and this app
            // otherwise.
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
        }

    }
}
