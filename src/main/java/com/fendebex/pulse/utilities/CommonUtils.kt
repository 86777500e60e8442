@file:JvmName("CommonUtils")

package com.fendebex.pulse.utilities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.SbLog

// region - UPDATE METHODS

/**
 * Opens Google Play when this is a store build and Play services are available.
 */
fun Context.updateAppThroughGooglePlay(): Boolean {
    // Returns false without opening anything for non-store builds or when the Play services check
    // fails. That check currently always returns true, so only the store-build test decides.
    if (!ContextUtils.isStoreVersion(this) || !checkPlayServicesAvailability()) {
        return false
    }

    goToGooglePlay()
    return true
}

fun Context?.checkPlayServicesAvailability(): Boolean {
    return true
}

fun Context?.goToGooglePlay() {
    // No-op in this build
}

/**
 * Sends an email via intent.
 *
 * @param sendTo array so you can have more people
 */
fun Context.sendEmailViaIntent(sendTo: Array<String>, subject: String, body: String) {

    val emailSelectorIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_EMAIL, sendTo)
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }

    // Without this check, startActivity would throw ActivityNotFoundException when no app handles
    // the intent. Here nothing is sent and no error is shown.
    if (emailSelectorIntent.resolveActivity(packageManager) != null) {
        startActivity(Intent.createChooser(emailSelectorIntent, ""))
    }
}

/**
 * Despite the name, this also starts the activity when one resolves. It returns true only if the
 * activity was launched.
 */
fun Context.checkIfResolvable(uri: Uri?): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, uri)
    if (intent.resolveActivity(packageManager) != null) {
        startActivity(intent)
        return true
    }
    return false
}

fun Context.rateApp(isAndroid: Boolean) {
    if (isAndroid) {
        goToGooglePlay()
    } else {
        goToAmazonAppStore()
    }
}

fun Context.goToAmazonAppStore() {
    val uriPath = "amzn://apps/android?s=Fendebex%20Pulse"
    // Tries the store app's own scheme first and falls back to the web URL. If neither resolves,
    // nothing happens.
    if (!checkIfResolvable(Uri.parse(uriPath))) {
        val uriPathAlternate =
            "http://www.amazon.com/gp/mas/dl/android?s=Fendebex%20Pulse"
        checkIfResolvable(Uri.parse(uriPathAlternate))
    }
}

// endregion

/**
 * Whether installing apps from unknown sources is allowed.
 */
fun Context.canRequestPackageInstalls(): Boolean {
    return try {
        // If the setting is missing, the exception is logged and installs are treated as not
        // allowed.
        Settings.Secure.getInt(contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS) == 1
    } catch (ex: Settings.SettingNotFoundException) {
        SbLog.log(ex)
        false
    }
}
