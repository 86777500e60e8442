/*
 * Sends app usage and profile updates to a Mixpanel client stored in api, through one lazily
 * created shared instance. Every method reaches the client through safe calls, so all tracking
 * silently does nothing until api is assigned. Event methods send named events, while the people
 * calls increment counters or set properties on whichever profile the client has identified.
 */
package com.fendebex.pulse.utilities.analytics

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import org.json.JSONObject

/**
 * Additional and custom event tracking with their information and key strings
 */
class MixpanelCustomAppEvents private constructor() {

    private val TAG = MixpanelCustomAppEvents::class.java.simpleName

    // region Variables
    var api: MixpanelAPI? = null
    // endregion

    // region Public Instance Methods
    //Mixpanel
    fun trackAppOpen() {
        // App opens are counted by adding one to a people property, not by sending an event.
        api?.people?.increment("App Opens", 1.0)
    }

    fun trackAppFirstUse() {
        api?.track("App First Use")
    }

    fun trackMetronomeSessionWithDuration(
        playTimeHours: Double?,
        properties: JSONObject?,
        didReachNoOfBeatsThreshold: Boolean,
        sbpCount: Int
    ) {
        // The event is sent for every session whatever its duration; only the people counters
        // below are gated.
        api?.track("Playandpause", properties)

        // Counters grow only when the beat threshold was reached and the duration is positive. For
        // example, 0.5 hours adds 1 to the session count and 0.5 to the total hours, while 0.0 or
        // null adds nothing.
        if (didReachNoOfBeatsThreshold && playTimeHours != null && playTimeHours > 0) {
            api?.people?.increment("Number of Playandpause", 1.0)
            api?.people?.increment("Total Time Played (hours)", playTimeHours)

            // An sbpCount of 2 adds the hours to "Total Time Played with 2 SBP (hours)". A count
            // of 0, a negative count or one above 3 adds no per-count total.
            if (sbpCount in 1..3) {
                api?.people?.increment("Total Time Played with $sbpCount SBP (hours)", playTimeHours)
            }
        }
    }

    fun trackEmailChange(email: String?) {
        email?.let {
            // A null email leaves the reserved $email property as it was rather than clearing it.
            api?.people?.set("\$email", it)
        }
    }

    fun trackNameChange(name: String?) {
        name?.let {
            api?.people?.set("\$name", it)
        }
    }

    fun trackUserLevelChange(userLevel: Int?) {
        userLevel?.let {
            // The numeric level is stored as the text that ParseUtilities returns for it, not as a
            // number.
            api?.people?.set("User Level", ParseUtilities.getStringForUserLevel(it))
        }
    }

    fun trackNewsletterPermission(permission: String) {
        api?.people?.set("Newsletter Permission", permission)
    }

    // endregion

    // region Getters
    companion object {
        val instance: MixpanelCustomAppEvents by lazy { Holder.INSTANCE }
    }
    // endregion

    // region Inner Classes
    /**
     * Holds the single instance
     */
    private object Holder {
        val INSTANCE = MixpanelCustomAppEvents()
    }
    // endregion

}
