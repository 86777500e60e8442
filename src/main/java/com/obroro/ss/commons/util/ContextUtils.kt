/*
 * Static helpers that take a possibly null Context: connectivity, string and tablet lookups,
 * install-source and app-version checks against the stored preference last_app_version_name, dp to
 * px conversion, and building and sending broadcast intents. A null context yields false, an empty
 * string or the unconverted value instead of an error.
 */
package com.obroro.ss.commons.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.util.DisplayMetrics
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.obroro.fendebex.R

object ContextUtils {
/**
 * Returns false when the context, the connectivity service or an active network is missing.
 */
@JvmStatic fun isConnected(context: Context?): Boolean {
    val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    val activeNetwork: NetworkInfo? = cm?.activeNetworkInfo
    return activeNetwork?.isConnected ?: false
}

@JvmStatic fun getStringRes(context: Context?, stringRes: Int): String {
    return context?.getString(stringRes) ?: ""
}

@JvmStatic fun isTablet(context: Context?): Boolean {
    return context?.resources?.getBoolean(R.bool.isTablet) ?: false
}

/**
 * Returns true only when the package manager reports a non-empty installer package; any throwable
 * is logged and treated as false.
 */
@JvmStatic fun isStoreVersion(context: Context?): Boolean {
    try {
        val installer = context?.packageManager?.getInstallerPackageName(context.packageName)
        if (installer != null && installer.isNotEmpty()) {
            return true
        }
    } catch (t: Throwable) {
        SbLog.log(t)
    }
    return false
}

/**
 * A missing stored version reads as the default 0.0.0, so a fresh install returns true.
 */
@JvmStatic fun isANewAppInstallation(context: Context?): Boolean {
    return if (context != null) {
        SharedPreferencesUtils.getString(context, "last_app_version_name", "0.0.0") == "0.0.0"
    } else {
        false
    }
}

@JvmStatic fun wasAppUpdatedOrIsANewInstallation(context: Context?, currentAppVersionName: String): Boolean {
    return if (context != null) {
        // Looks up the stored version without a default value, unlike the other two checks, which
        // treat 0.0.0 as never stored.
        val lastVersion = SharedPreferencesUtils.getString(context, "last_app_version_name")
        currentAppVersionName != lastVersion
    } else {
        false
    }
}

/**
 * Returns false for a fresh install. With 1.2.0 stored and 1.3.0 current it returns true; with
 * nothing stored it returns false.
 */
@JvmStatic fun wasAppUpdatedSinceLastUse(context: Context?, currentAppVersionName: String): Boolean {
    if (context != null) {
        val lastVersion = SharedPreferencesUtils.getString(context, "last_app_version_name", "0.0.0")
        if (lastVersion != "0.0.0") {
            return currentAppVersionName != lastVersion
        }
    }
    return false
}

@JvmStatic fun dpToPx(context: Context?, dp: Int): Int {
    // With no context, the value is returned as dp, unchanged.
    if (context == null) {
        return dp
    }

    val metrics = context.resources?.displayMetrics
    return if (metrics != null) {
        // Density here is logical density dpi over 160. For example, densityDpi 320 turns 10 dp into 20 px.
        val density = metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT.toFloat()
        Math.round(dp * density)
    } else {
        dp
    }
}

/**
 * Sent only within this process through LocalBroadcastManager; createIntentAndBroadcast below
 * sends the same intent system-wide through sendBroadcast.
 */
@JvmStatic fun Context.createIntentAndBroadcastLocally(action: String?, extras: Bundle?, targetClass: Class<*>?) {
    val intent = Intent(action)
    if (targetClass != null) {
        intent.setClass(this, targetClass)
    }
    if (extras != null) {
        intent.putExtras(extras)
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
}

@JvmStatic fun Context.createIntentAndBroadcast(action: String?, extras: Bundle?, targetClass: Class<*>?) {
    val intent = Intent(action)
    if (targetClass != null) {
        intent.setClass(this, targetClass)
    }
    if (extras != null) {
        intent.putExtras(extras)
    }
    this.sendBroadcast(intent)
}
}
