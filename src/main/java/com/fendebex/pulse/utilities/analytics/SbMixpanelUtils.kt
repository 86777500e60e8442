/*
 * Uses Parse data to decide whether the signed-in user's Mixpanel profile must be rebuilt after
 * long inactivity, and links or removes the Mixpanel identity. The rebuild flow chains two
 * asynchronous checks. needsMixpanelProfileRecreation fetches the user, measures the gap since
 * lastSeenAt and saves a fresh lastSeenAt. Only when that gap exceeds the limit does
 * hasAProfileInMixpanel ask a cloud function, and only when no profile exists is the user aliased
 * and identified. The shared preference analytics_conditions_met_for_tracking records that
 * aliasing has happened, so later identification skips the alias step.
 */
package com.fendebex.pulse.utilities.analytics

import android.content.Context
import com.parse.FunctionCallback
import com.parse.GetCallback
import com.parse.ParseCloud
import com.parse.ParseException
import com.parse.ParseUser
import com.parse.SaveCallback
import com.obroro.ss.commons.util.noOfDaysFrom
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import java.util.Date

object SbMixpanelUtils {

    /**
     * The comparison is strictly greater, so a day count of 61 triggers recreation and a count of
     * 60 does not.
     */
    private const val NUMBER_OF_INACTIVE_DAYS_BEFORE_DELETION = 60

    /**
     * Lets the asynchronous Parse checks report either a boolean answer or the Parse failure.
     */
    interface ParseBooleanResponseListener {
        fun onSuccess(value: Boolean)
        fun onError(e: ParseException)
    }

    /**
     * Returns at once and reports nothing back to its caller. Errors from either check are only
     * logged, and with no current user the chain never starts.
     */
    fun recreateAndIdentifyMixpanelProfileIfNeeded(context: Context) {
        needsMixpanelProfileRecreation(object : ParseBooleanResponseListener {
            override fun onSuccess(value: Boolean) {
                if (value) {
                    hasAProfileInMixpanel(object : ParseBooleanResponseListener {
                        override fun onSuccess(value: Boolean) {
                            if (!value) {
                                SBAnalyticsUtils.mixpanelAppEvents?.let {
                                    // With a null api nothing is aliased and the preference flag
                                    // stays unset, so a later run can try again.
                                    if (it.api != null) {
                                        aliasAndIdentifyForMixpanel(context, it)
                                        // The flag is written after aliasAndIdentifyForMixpanel
                                        // has run, so that call still sees the old value and
                                        // performs the alias.
                                        SharedPreferencesUtils.setBoolean(context, 
                                            "analytics_conditions_met_for_tracking", 
                                            true)
                                    }
                                }
                            }
                        }

                        override fun onError(e: ParseException) {
                            SbLog.log(e)
                        }
                    })
                }
            }

            override fun onError(e: ParseException) {
                SbLog.log(e)
            }
        })
    }

    /**
     * Reports true only when a stored lastSeenAt is more than 60 days old, and false when none is
     * stored. In both branches lastSeenAt is reset to now, and the listener fires once the save
     * completes, even if the save failed, because the SaveCallback ignores its error. With no
     * current user the listener is never called.
     */
    fun needsMixpanelProfileRecreation(listener : ParseBooleanResponseListener) {
        val user = ParseUtilities.getCurrentUser()
        user?.fetchInBackground(GetCallback<ParseUser> { parseObject, e ->
            if (e == null) {
                val lastSeenAt = parseObject?.getDate("lastSeenAt")
                if (lastSeenAt != null) {
                    // The gap is measured before lastSeenAt is overwritten, so it reflects the
                    // previous visit.
                    val numberOfDaysSinceLastOpen = Date().noOfDaysFrom(lastSeenAt)

                    val user = ParseUtilities.getCurrentUser()
                    user?.put("lastSeenAt", Date())
                    user?.saveInBackground(SaveCallback {
                        listener.onSuccess(numberOfDaysSinceLastOpen > NUMBER_OF_INACTIVE_DAYS_BEFORE_DELETION)
                    })
                } else {
                    val user = ParseUtilities.getCurrentUser()
                    user?.put("lastSeenAt", Date())
                    user?.saveInBackground(SaveCallback {
                        listener.onSuccess(false)
                    })
                }
            } else {
                listener.onError(e)
            }
        })
    }

    fun hasAProfileInMixpanel(listener: ParseBooleanResponseListener) {
        val params = HashMap<String, String>(1)
        params["distinctId"] = SBAnalyticsUtils.mixpanelDistinctIdWithUserId
        // Success requires the cloud function to return a non-null boolean, because the result is
        // unwrapped with !!.
        ParseCloud.callFunctionInBackground("mixpanelProfileExistsForDistinctId", params,
                FunctionCallback<Boolean?> { profileExists, parseException ->
                    if (parseException == null) {
                        listener.onSuccess(profileExists!!)
                    } else {
                        listener.onError(parseException)
                    }
                })
    }

    /**
     * Aliasing runs before identify so that the new distinct id is linked first. Once the
     * preference flag is true, only identification and the first-use call run.
     */
    fun aliasAndIdentifyForMixpanel(context: Context?, customAppEvents: MixpanelCustomAppEvents?) {
        // Alias the distinct id until the tracking conditions have been recorded as met
        if (!SharedPreferencesUtils.getBoolean(context, "analytics_conditions_met_for_tracking", false)) {
            customAppEvents?.api?.alias(SBAnalyticsUtils.mixpanelDistinctIdWithUserId, null)
            // setOnce leaves the property alone if the profile already has it.
            customAppEvents?.api?.people?.setOnce("Alias Corrected", true)
        }

        identifyForMixpanel(customAppEvents)
        SBAnalyticsUtils.setUserAppFirstUse(context)
    }

    /**
     * Identifies both the event stream and the people profile with the same distinct id. When a
     * user is signed in, it then stores their Parse objectId as user_id.
     */
    fun identifyForMixpanel(customAppEvents: MixpanelCustomAppEvents?) {
        customAppEvents?.api?.identify(SBAnalyticsUtils.mixpanelDistinctIdWithUserId)
        customAppEvents?.api?.people?.identify(SBAnalyticsUtils.mixpanelDistinctIdWithUserId)
        ParseUtilities.getCurrentUser()?.objectId?.let {
            customAppEvents?.api?.people?.set("user_id", it)
        }

        SBAnalyticsUtils.setUserProperties(ParseUtilities.getCurrentUser())
    }

    fun deleteMixpanelData(customAppEvents: MixpanelCustomAppEvents?) {
        // The profile is deleted before reset, because reset clears the identity that deleteUser
        // acts on.
        customAppEvents?.api?.people?.deleteUser()
        customAppEvents?.api?.reset()
    }
}
