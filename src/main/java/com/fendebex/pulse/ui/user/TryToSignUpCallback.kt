/*
 * Handles the result of a Parse sign-up. On success it posts the sign-up event, records analytics
 * and queues a save of the new user; when that save finishes, it updates installation targeting,
 * tracks the user level and refreshes the finish-registration buttons. On failure it reports the
 * error to the finish-registration form.
 */
package com.fendebex.pulse.ui.user

import androidx.fragment.app.Fragment

import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback
import com.parse.SignUpCallback
import com.obroro.ss.commons.util.SbLog
import com.fendebex.pulse.utilities.analytics.SBAnalyticsUtils
import com.fendebex.pulse.utilities.datastore.ParseUtilities

internal class TryToSignUpCallback(
    private val parent: UserParentFragment,
    private val newUser: ParseUser,
    private val userLevel: Int,
    private val fragment: Fragment
) : SignUpCallback {

    override fun done(e: ParseException?) {

        if (e == null) {
            parent.postSignupEvent()
            SBAnalyticsUtils.userSignedUp(parent.context)
            newUser.saveEventually(SaveCallback { e ->
                if (e == null) {
                    ParseUtilities.addTargetingPropertiesToInstallation()
                    SBAnalyticsUtils.trackUserLevelChange(userLevel)

                    // The callback can arrive after the user has navigated away, so the parent
                    // must still be attached and the form must be the finish-registration screen.
                    if (parent.isAdded && fragment is UserFinishRegistrationFragment) {
                        fragment.updateButtons()
                    }
                } else {
                    SbLog.log(e)
                }
            })
        } else if (parent.isAdded && fragment is UserFinishRegistrationFragment) {
            // Code 202 gets the email-exists message, and every other code shows its number and
            // text in a dialog.
            if (e.code == 202) {
                fragment.showEmailExistsError()
            } else {
                fragment.showParseErrorDialog("Error code: " + e.code + ". " + e.message)
            }
        }
    }
}
