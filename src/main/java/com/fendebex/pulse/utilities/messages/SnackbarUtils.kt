/*
 * Shows colored Material snackbars when a device connects or disconnects and when the number of
 * connected links changes, building each message from string resources. A null device name falls
 * back to defaultName. The disconnect and link snackbars are written to the shared snackbar field,
 * each replacing the one before, so smartDismiss can hide the newest of them. Callers must pass a
 * non-null parentLayout and resources, because the !! operators throw otherwise.
 */
package com.fendebex.pulse.utilities.messages

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar
import com.obroro.fendebex.R
import com.obroro.ss.commons.util.SbLog
import java.util.UnknownFormatConversionException

class SnackbarUtils {
    val defaultName = "Fendebex Pulse"

    /**
     * Holds the most recent snackbar built by deviceDisconnected or abletonLinksConnected, and
     * stays set after that snackbar hides.
     */
    var snackbar: Snackbar? = null

    fun deviceConnected(parentLayout: ViewGroup?, deviceNameString: String?, resources: Resources?) {
        val deviceName = deviceNameString ?: defaultName

        // Kept in a local rather than the snackbar field, so smartDismiss cannot hide this one,
        // and any stored snackbar is left untouched.
        val snackbar = Snackbar
            .make(parentLayout!!, deviceName + " " + resources?.getString(R.string.DEVICE_POPUP_DEVICE_CONNECTED), Snackbar.LENGTH_SHORT)
        val sbView = snackbar.view
        sbView.setBackgroundColor(resources!!.getColor(R.color.SBTeal))
        snackbar.show()
    }

    fun deviceDisconnected(
        disconnectionIntended: Boolean,
        parentLayout: ViewGroup?,
        deviceNameString: String?,
        resources: Resources?,
        clickListener: View.OnClickListener?
    ) {
        val deviceName = deviceNameString ?: defaultName

        // An unexpected drop gets an indefinite red snackbar that stays up until it is dismissed,
        // with a decline action wired to clickListener; an intended one gets a short teal notice.
        if (!disconnectionIntended) {
            snackbar = Snackbar
                .make(
                    parentLayout!!,
                    deviceName + ' ' + resources?.getString(
                        R.string.DEVICE_POPUP_DEVICE_DISCONNECTED_INVOLUNTARILY
                    ) + " " + resources?.getString(R.string.DEVICE_STATUS_RECONNECTING),
                    Snackbar.LENGTH_INDEFINITE
                )
                .setAction(R.string.GENERAL_DECLINE, clickListener)
                .setActionTextColor(resources!!.getColor(R.color.SBWhite))

            snackbar?.view?.setBackgroundColor(resources.getColor(R.color.SBRed))
        } else {
            snackbar = Snackbar
                .make(
                    parentLayout!!,
                    deviceName + " " + resources?.getString(R.string.DEVICE_POPUP_DEVICE_DISCONNECTED_INVOLUNTARILY),
                    Snackbar.LENGTH_SHORT
                )
            snackbar?.view?.setBackgroundColor(resources!!.getColor(R.color.SBTeal))
        }
        snackbar?.show()
    }

    fun abletonLinksConnected(
        parentLayout: ViewGroup?,
        linksConnected: Int,
        resources: Resources?
    ) {
        var popupMessage: String?

        try {
            // The count is both the plural quantity and the format argument, so three links pick
            // the plural form and fill in 3.
            popupMessage = resources?.getQuantityString(
                R.plurals.ABLETON_LINK_LINKS, linksConnected, linksConnected
            )
        } catch (exception: UnknownFormatConversionException) {
            // If the plural's format cannot be applied, the text is built by hand, so 3 becomes "3
            // " followed by the plain resource string, and a non-fatal issue is logged.
            val linkString = resources?.getString(R.string.ABLETON_LINK_LINKS_NO_NUMBER)
            popupMessage = "$linksConnected $linkString"
            SbLog.logToCloudNonFatalIssue("NumberFormatException on plurals")
        }

        snackbar = Snackbar
            .make(
                parentLayout!!,
                popupMessage!!,
                Snackbar.LENGTH_SHORT
            )
        snackbar?.view?.setBackgroundColor(resources!!.getColor(R.color.SBAlertAbletonAquaColor))
        snackbar?.show()
    }

    fun smartDismiss() {
        // Dismisses only while the snackbar is visible, so a call with no snackbar or a hidden one
        // does nothing.
        if (snackbar?.isShown == true) {
            snackbar?.dismiss()
        }
    }
}
