/*
 * Collects app usage and user profile data and forwards it to Mixpanel, Facebook app events, a
 * logging helper and Parse, behind one opt-out flag kept in shared preferences. init must run
 * first: it loads the flag and obtains the Mixpanel and Facebook event wrappers, which are only
 * assigned while the user is not opted out, and each call through a null wrapper does nothing.
 * Setter methods cache the chosen sounds, lights, vibrations and profile answers in fields.
 * trackMetronomeSessionEnd later reads those fields to build the properties of one metronome
 * session. For anonymous users, a preferences flag is set and a Mixpanel alias call is made once
 * counted sessions and distinct-day app opens reach thresholds, which come from a Parse row or
 * default to two each.
 */
package com.fendebex.pulse.utilities.analytics

import android.content.Context
import android.os.Bundle

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import com.parse.SaveCallback
import com.obroro.ss.commons.parse.OneParseObjectQueryResultListener
import com.obroro.ss.commons.parse.logIfErrored
import com.obroro.ss.commons.util.ContextUtils
import com.obroro.ss.commons.util.SbLog
import com.obroro.ss.commons.util.SbTimeUtils
import com.obroro.ss.commons.util.SharedPreferencesUtils
import com.fendebex.pulse.data.model.parseobjects.PromotionCampaign
import com.fendebex.pulse.utilities.RhythmUtilities
import com.fendebex.pulse.utilities.analytics.constants.PromotionCampaignCounters
import com.fendebex.pulse.utilities.datastore.ParseUtilities

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * Main class for doing tracking
 */
object SBAnalyticsUtils {
    /**
     * Threshold in seconds, compared with a strict less-than: a session of exactly 5.0 s does not
     * count, while 5.001 s does.
     */
    private const val MIN_TIME_ELAPSED_BEFORE_TRACKING_PULSE_SESSION = 5.0
    /**
     * Assigned only by setupMixpanel while not opted out. Every Mixpanel call goes through ?., so
     * a null instance turns those calls into no-ops. It is internal, so other code in this module
     * can read it.
     */
    internal var mixpanelAppEvents: MixpanelCustomAppEvents? = null

    //Metronome Settings
    private var metronomeToneAccent1 = "Undefined"
    /**
     * Accent fields 1 to 3 match the "Standard", "Medium" and "Strong" accents in the setters
     * below. They start as Undefined until initToneVibrationLightValue or a setter fills them.
     */
    private var metronomeToneAccent2 = "Undefined"
    private var metronomeToneAccent3 = "Undefined"

    /**
     * Light names come from setUserLight's colour table, and vibration values are stored as given.
     * All six are sent to Mixpanel only for registered users.
     */
    private var lightAccent1 = "Undefined"
    private var lightAccent2 = "Undefined"
    private var lightAccent3 = "Undefined"
    private var vibrationAccent1 = "Undefined"
    private var vibrationAccent2 = "Undefined"
    private var vibrationAccent3 = "Undefined"
    /**
     * Null until setUserLockSwitch matches one of its four cases. Its current value also decides
     * whether the wheel and tap cases may overwrite it.
     */
    private var lockState: String? = null

    /**
     * Set only by trackSilentMetronome, which requires a registered user, so it stays null for
     * anonymous ones.
     */
    private var clickState: String? = null

    //Users Properties
    private var instrument: String? = null
    /**
     * Profile answers, translated to display text by the private setUser* methods that
     * setUserProperties calls. trackMetronomeSessionEnd copies them into the session properties,
     * so they hold whatever the last setUserProperties call produced.
     */
    private var musicStyle: String? = null
    private var musicTeacher: String? = null
    private var levelOfExpertise: String? = null
    private var memberOfABand: String? = null
    /**
     * Facebook wrapper, assigned by setupFacebookAnalytics only while not opted out, and never
     * cleared afterwards.
     */
    private var fbAppEvents: FacebookCustomAppEvents? = null

    //Tracking starts or ends
    private var startTime: Double = 0.toDouble()
    /**
     * startTime and endTime are epoch milliseconds held as Double. timeSpentInSeconds is derived
     * from them in didMetronomeSessionLastAtLeastThreshold and read afterwards by the session end
     * code.
     */
    private var endTime: Double = 0.toDouble()
    private var timeSpentInSeconds: Double = 0.toDouble()
    /**
     * Written by setPulseCounter even when opted out. Zero versus non-zero changes which date keys
     * shouldTrackSessionToMixpanel checks, and exactly one adds to the one-device total.
     */
    private var numberOfConnectedDevices: Int = 0
    /**
     * Written only by setNumberOfSongsLoaded and read only as a Mixpanel session property.
     */
    private var numberOfSongsLoaded: Int = 0

    /**
     * Builds an id from the Parse user's objectId, for example objectId "k3" gives "user_k3". With
     * no current user, or no objectId, it yields "user_na".
     */
    internal val mixpanelDistinctIdWithUserId: String
        get() = "user_" + (ParseUtilities.getCurrentUser()?.objectId ?: "na")

    @JvmField
    var TAG = javaClass.simpleName
    /**
     * Backing opt-out state. It is loaded in init and changed by userOptOutValueChanged, and
     * nearly every sender here checks it first.
     */
    private var userOptedOutFromAnalytics: Boolean = false

    val userOptedOut: Boolean
        get() = userOptedOutFromAnalytics

    /**
     * Set up the analytics, initialize facebook and mixpanel, if user did not opt out
     * @param context
     */
    fun init(context: Context?) {
        // A null context skips the whole setup, so the opt-out flag and the wrappers keep any
        // earlier values.
        if (context != null) {
            // Must be read before the two setup calls, since both of them check the flag.
            userOptedOutFromAnalytics = SharedPreferencesUtils.getBoolean(context, "analytics_opt_out", false)
            setupMixpanel(context)
            setupFacebookAnalytics(context)
            // The distinct id is handed to the log helper only when the wrapper and its api exist.
            // After an opted-out first init, the helper therefore gets no id.
            mixpanelAppEvents?.api?.distinctId?.let {
                SbLog.setDistinctId(it)
            }
            // Runs whether or not the user opted out; only the context is passed in.
            SbMixpanelUtils.recreateAndIdentifyMixpanelProfileIfNeeded(context)
        }

    }

    /**
     * Initial tone vibration light value
     * @param context
     */
    fun initToneVibrationLightValue(context: Context){

        // Tone ids are turned into names through RhythmUtilities. The same fallback id is used for
        // each accent that has nothing stored.
        metronomeToneAccent1 = RhythmUtilities.getToneStringForId(SharedPreferencesUtils.getInt(context, "metronome_accent_id_0", 5))
        metronomeToneAccent2 = RhythmUtilities.getToneStringForId(SharedPreferencesUtils.getInt(context, "metronome_accent_id_1", 5))
        metronomeToneAccent3 = RhythmUtilities.getToneStringForId(SharedPreferencesUtils.getInt(context, "metronome_accent_id_2", 5))

        // A stored value outside 0..5, including this fallback, maps to "Undefined" in
        // setUserLight.
        val light1 = SharedPreferencesUtils.getInt(context, "metronome_light_accent_0", 99)
        val light2 = SharedPreferencesUtils.getInt(context, "metronome_light_accent_1", 99)
        val light3 = SharedPreferencesUtils.getInt(context, "metronome_light_accent_2", 99)

        val vibration1 =  SharedPreferencesUtils.getString(context, "metronome_vibration_accent_0", "Undefined")
        val vibration2 = SharedPreferencesUtils.getString(context, "metronome_vibration_accent_1", "Undefined")
        val vibration3 =  SharedPreferencesUtils.getString(context, "metronome_vibration_accent_2", "Undefined")

        // Vibration strings are stored exactly as read, without the opt-out check that
        // setUserLight applies to lights.
        vibrationAccent1 = vibration1
        vibrationAccent2 = vibration2
        vibrationAccent3 = vibration3

        // setUserLight stores the names and, for registered users, pushes them to Mixpanel. When
        // opted out, the light fields keep their old values.
        setUserLight(0, light1)
        setUserLight(1, light2)
        setUserLight(2, light3)
    }

    /**
     * Set up the Facebook SDK
     * @param context
     */
    fun setupFacebookAnalytics(context: Context) {
        // When opted out, fbAppEvents is not assigned here, but a wrapper assigned by an earlier
        // call stays in place.
        if (!userOptedOutFromAnalytics) {
            fbAppEvents = FacebookCustomAppEvents.instance
            if (ParseUtilities.isRegistered()) {
                ParseUtilities.getCurrentUser()?.objectId
            }
        }
    }

    /**
     * Set up the Mixpanel
     * @param context
     */
    fun setupMixpanel(context: Context) {
        if (!userOptedOutFromAnalytics) {
            // The profile check runs right after the wrapper is set, so an alias call triggered by
            // it finds a non-null wrapper.
            mixpanelAppEvents = MixpanelCustomAppEvents.instance
            setupMixpanelAnalyticsProfile(context)
        }
    }

    /**
     * Flush the Mixpanel
     */
    fun flush(){
        // Sends queued Mixpanel events, and does nothing when the wrapper was never created.
        mixpanelAppEvents?.api?.flush()
    }

    /**
     * Track first app use
     */
    fun trackAppFirstUse() {
        if (!userOptedOutFromAnalytics) {
            // Facebook records this as an app install, while Mixpanel gets its own first-use
            // event.
            fbAppEvents?.trackAppInstall()
            mixpanelAppEvents?.trackAppFirstUse()
        }
    }

    /**
     * Track app usage
     * @param usage
     * @param gForceLeft
     * @param gForceRight
     * @param louds
     */
    fun trackAppUsage(usage: Int, gForceLeft: Float, gForceRight: Float, louds: Float) {
    }

    /**
     * Track BPM change
     * @param BPM
     * @param aboveBPM
     * @param belowBPM
     * @param interactionIdentifier
     */
    fun trackBPMChange(BPM: Float, aboveBPM: Float, belowBPM: Float, interactionIdentifier: String) {

    }

    /**
     * Track app opens
     */
    fun trackAppOpens() {
        if (!userOptedOutFromAnalytics) {
            fbAppEvents?.trackAppOpen()
            mixpanelAppEvents?.trackAppOpen()
        }
    }

    /**
     * Track when the metronome session starts
     */
    fun trackMetronomeSessionStart() {
        // Stores milliseconds since the epoch. The end methods subtract this from a fresh
        // timestamp.
        startTime = Date().time.toDouble()
        if (!userOptedOutFromAnalytics) {
            // Starts Mixpanel's timer for the event name Playandpause. Mixpanel measures time from
            // here until that name is next tracked.
            mixpanelAppEvents?.api?.timeEvent("Playandpause")
        }
    }

    /**
     * Track when the metronome session ends
     * @param context
     */
    fun trackMetronomeSessionEnd(context: Context?) {
        if (!userOptedOutFromAnalytics) {
            // The check has a side effect: it sets endTime and timeSpentInSeconds from the current
            // time. For example, a start at 1,000 ms and an end at 8,500 ms gives 7.5 s, which
            // passes. A 4.9 s session skips everything and just restarts the timer.
            if (didMetronomeSessionLastAtLeastThreshold()) {
                // Read after the check, which computes this session's duration.
                val sessionDurationInHours = SbTimeUtils.secondsInHours(timeSpentInSeconds)
                // Valid sessions are counted only until the anonymous-user conditions have been
                // met. After that, the counter stays frozen at its last value.
                if (!SharedPreferencesUtils.getBoolean(context, "analytics_conditions_met_for_tracking", false)) {
                    SharedPreferencesUtils.incrementValue(context, "metronome_valid_session")
                }
                // Re-checks the thresholds with the counter just incremented, so the session that
                // reaches the limit may trigger the alias. When online, that check finishes later,
                // in a background callback.
                setupMixpanelAnalyticsProfile(context)
                val params = Bundle()
                // Profile fields are added only for registered users. Anonymous sessions pass an
                // empty bundle alongside the duration.
                if (ParseUtilities.isRegistered()) {
                    params.putString("Instrument", instrument)
                    params.putString("Music Style", musicStyle)
                    params.putString("Skill Level", levelOfExpertise)
                    params.putString("Music Teacher", musicTeacher)
                    params.putString("Music Group", memberOfABand)
                    params.putInt("Number of SBP", numberOfConnectedDevices)
                }
                // Facebook gets the duration in seconds. Mixpanel, below, gets hours computed by
                // SbTimeUtils.
                fbAppEvents?.trackMetronomeSessionWithDuration(timeSpentInSeconds, params)
                // Limits Mixpanel to the first session of the day and the first session that day
                // with a connected device; both can be the same session. Other qualifying sessions
                // only restart the timer.
                if (shouldTrackSessionToMixpanel(context)) {
                    // A failing put is logged to the cloud, and the partly filled object is still
                    // sent below.
                    val propsToLogToMixpanel = JSONObject()
                    try {
                        propsToLogToMixpanel.put("Number of pulse connected", numberOfConnectedDevices)
                        propsToLogToMixpanel.put("Number of Songs Loaded", numberOfSongsLoaded)
                        propsToLogToMixpanel.put("Sound 1", metronomeToneAccent1)
                        propsToLogToMixpanel.put("Sound 2", metronomeToneAccent2)
                        propsToLogToMixpanel.put("Sound 3", metronomeToneAccent3)
                        if (ParseUtilities.isRegistered()) {
                            propsToLogToMixpanel.put("Vibration 1", vibrationAccent1)
                            propsToLogToMixpanel.put("Vibration 2", vibrationAccent2)
                            propsToLogToMixpanel.put("Vibration 3", vibrationAccent3)
                            propsToLogToMixpanel.put("Light 1", lightAccent1)
                            propsToLogToMixpanel.put("Light 2", lightAccent2)
                            propsToLogToMixpanel.put("Light 3", lightAccent3)
                            propsToLogToMixpanel.put("Profile: Instrument", instrument)
                            propsToLogToMixpanel.put("Profile: Music Style", musicStyle)
                            propsToLogToMixpanel.put("Profile: Music Teacher", musicTeacher)
                            propsToLogToMixpanel.put("Profile: Music Group", memberOfABand)
                            propsToLogToMixpanel.put("User Level", levelOfExpertise)
                            propsToLogToMixpanel.put("Sound Switch", clickState)
                        }
                        propsToLogToMixpanel.put("Operating System", "Android")

                    } catch (e: JSONException) {
                        SbLog.logToCloud(e)
                    }

                    // Passes hours rather than seconds, plus the current registration state and
                    // device count, to the Mixpanel wrapper.
                    mixpanelAppEvents?.trackMetronomeSessionWithDuration(sessionDurationInHours, propsToLogToMixpanel, ParseUtilities.isRegistered(), numberOfConnectedDevices)
                } else {
                    // Restarting the timer here keeps the next timed Playandpause event from
                    // spanning this unsent session.
                    mixpanelAppEvents?.api?.timeEvent("Playandpause")
                }
                // These log-helper totals are updated for every session past the threshold,
                // whether or not Mixpanel received it.
                SbLog.incrementNumberPlayPause()
                SbLog.incrementTimeSpent(sessionDurationInHours)
                // Only exactly one device adds to this separate total. Zero devices, or two or
                // more, do not.
                if (numberOfConnectedDevices == 1) {
                    SbLog.incrementTotalTime1SBP(sessionDurationInHours)
                }
            } else {
                // Sessions at or under the threshold are dropped entirely, and the Mixpanel timer
                // restarts.
                mixpanelAppEvents?.api?.timeEvent("Playandpause")
            }
        }
    }

    /**
     * Track metronome session end and increment the counter
     * @param context
     */
    fun trackMetronomeSessionEndAndIncrementCounter(context: Context) {
        // Calls the threshold check again. It recomputes endTime and timeSpentInSeconds from the
        // current time, replacing values from any earlier end call. This method does not look at
        // the opt-out flag.
        if (didMetronomeSessionLastAtLeastThreshold()) {
            SharedPreferencesUtils.incrementValueOnlyIfAppReviewPromptIsEnabled(context, "metronome_stopped")
        }
    }

    /**
     * Reset the tracking counters and the Mixpanel data when the user logs out
     * @param context
     */
    fun onUserLoggedOut(context: Context?) {
        // Counters and the conditions flag go back to their starting values, so the next anonymous
        // user must reach the thresholds again.
        SharedPreferencesUtils.setInt(context, "metronome_valid_session", 0)
        SharedPreferencesUtils.setInt(context, "number_of_app_opens_on_distinct_days", 0)
        SharedPreferencesUtils.setBoolean(context, "analytics_conditions_met_for_tracking", false)
        if (SharedPreferencesUtils.getBoolean(context, "analytics_conditions_met_for_tracking", false)) {
            SharedPreferencesUtils.setBoolean(context, "analytics_conditions_met_for_tracking", false)
        }
        // Mixpanel's reset clears the stored distinct id and super properties on this device. This
        // happens before the anonymous login below.
        mixpanelAppEvents?.api?.reset()
        ParseUtilities.loginAnonymousUserIfNeeded(context)
    }

    /**
     * Reset Analytics
     */
    fun resetAnalytics() {
    }

    /**
     * Track users first use
     * @param context
     */
    fun setUserAppFirstUse(context: Context?) {
        if (!userOptedOutFromAnalytics) {
            // people.setOnce keeps the first value Mixpanel holds, so later calls do not move the
            // date.
            val date = SharedPreferencesUtils.getString(context, "date_first_use", "Undefined")
            mixpanelAppEvents?.api?.people?.setOnce("App Date of First Use", date)
        }
    }

    /**
     * Track when the users changes the Metronome tones
     * @param accent
     * @param tone
     */
    fun setUserMetronomeTone(accent: String, tone: Int) {
        if (!userOptedOutFromAnalytics) {
            // The id is converted before the match. Accent names map to fields as Standard to 1,
            // Medium to 2 and Strong to 3. Any other accent changes no field, but for registered
            // users all three current values are still re-sent.
            val metronomeTone = RhythmUtilities.getToneStringForId(tone)
            when (accent) {
                "Standard" -> {
                    metronomeToneAccent1 = metronomeTone
                }
                "Medium" -> {
                    metronomeToneAccent2 = metronomeTone
                }
                "Strong" -> {
                    metronomeToneAccent3 = metronomeTone
                }
                else -> {
                }
            }
            if (ParseUtilities.isRegistered()) {
                mixpanelAppEvents?.api?.people?.set("Sound 1", metronomeToneAccent1)
                mixpanelAppEvents?.api?.people?.set("Sound 2", metronomeToneAccent2)
                mixpanelAppEvents?.api?.people?.set("Sound 3", metronomeToneAccent3)
            }
        }
    }

    /**
     * Track when the users changes the vibration options
     * @param accent
     * @param vibrationType
     */
    fun setUserVibration(accent: String, vibrationType :String) {
        if (!userOptedOutFromAnalytics) {
            // Same accent-to-field mapping as setUserMetronomeTone, but the vibration type is
            // stored as given, with no conversion.
            when (accent) {
                "Standard" -> {
                    vibrationAccent1 = vibrationType
                }
                "Medium" -> {
                    vibrationAccent2 = vibrationType
                }
                "Strong" -> {
                    vibrationAccent3 = vibrationType
                }
                else -> {
                }
            }
            if (ParseUtilities.isRegistered()) {
                mixpanelAppEvents?.api?.people?.set("Vibration 1", vibrationAccent1)
                mixpanelAppEvents?.api?.people?.set("Vibration 2", vibrationAccent2)
                mixpanelAppEvents?.api?.people?.set("Vibration 3", vibrationAccent3)
            }
        }
    }

    /**
     * Track when the users changes the light options
     * @param accentIndex
     * @param filterId
     */
    fun setUserLight(accentIndex: Int, filterId: Int) {
        if (!userOptedOutFromAnalytics) {

            // The index in this array is the filter id, from 0 for White through 5 for Azure. For
            // example, filterId 2 gives "Blue", while 7 or -1 leaves "Undefined".
            val filterName = arrayOf("White", "Green", "Blue", "Pink", "No Color", "Azure")
            var filterName2 = "Undefined"

            for (item in filterName.indices){
                if (filterId == item){
                    filterName2 = filterName[item]
                }
            }

            when {
                // An accentIndex outside 0..2 updates no field, but the current three values are
                // still sent for registered users.
                accentIndex == 0 -> lightAccent1 = filterName2
                accentIndex == 1 -> lightAccent2 = filterName2
                accentIndex == 2 -> lightAccent3 = filterName2
            }
            if (ParseUtilities.isRegistered()) {
                mixpanelAppEvents?.api?.people?.set("Light 1", lightAccent1)
                mixpanelAppEvents?.api?.people?.set("Light 2", lightAccent2)
                mixpanelAppEvents?.api?.people?.set("Light 3", lightAccent3)
            }
        }
    }

    /**
     * Track when the users changes vibration switch
     * @param value
     */
    fun setUserVibrationSwitch(value: String) {
        if (!userOptedOutFromAnalytics) {
            if (ParseUtilities.isRegistered()){
            mixpanelAppEvents?.api?.people?.set("Vibration Switch", value)
        }
        }
    }

    /**
     * Track when the users changes light switch
     * @param value
     */
    fun setUserLightSwitch(value: String) {
        if (!userOptedOutFromAnalytics) {
            if (ParseUtilities.isRegistered()){
            mixpanelAppEvents?.api?.people?.set("Light Switch", value)
        }
        }
    }

    /**
     * Track when the users changes lock switch
     * @param id
     * @param isChecked
     */
    fun setUserLockSwitch(id: String, isChecked: Boolean) {
        if (!userOptedOutFromAnalytics) {
            // Cases are checked in order. allSwitch checked gives Both Disabled, and allSwitch
            // unchecked gives Both Enabled. Wheel or tap unchecked changes the state only when it
            // is not already Both Enabled. Any other input, such as wheel checked, keeps the
            // previous state. For example, after allSwitch is unchecked, unchecking tap keeps Both
            // Enabled.
            if (id == "allSwitch" && isChecked.toString() == "true"){
                lockState = "Both Disabled"
            }else if (id == "allSwitch" && isChecked.toString() == "false"){
                lockState = "Both Enabled"
            }else if (id == "wheel" && isChecked.toString() == "false" && lockState != "Both Enabled"){
                lockState = "Wheel Enabled & Tap Disabled"
            }else if (id == "tap" && isChecked.toString() == "false" && lockState != "Both Enabled"){
                lockState = "Tap Enabled & Wheel Disabled"
            }
            // The log helper receives "Undefined" until one of the cases above has matched at
            // least once.
            SbLog.setLockState(lockState ?: "Undefined")
            if (ParseUtilities.isRegistered()){
                mixpanelAppEvents?.api?.people?.set("Lock SBP", lockState)
            }
        }
    }

    /**
     * Track when the user switches the metronome sound on or off
     * @param isSilent
     */
    fun trackSilentMetronome(isSilent: Boolean) {
        // Requires registration, so clickState is never set for anonymous users. Both session-end
        // uses of it are inside the registered branch.
        if (!userOptedOutFromAnalytics && ParseUtilities.isRegistered()) {
            if (isSilent.toString() == "true") {
                clickState = "Disabled"
            } else if (isSilent.toString() == "false") {
                clickState = "Enabled"
            }
            SbLog.setClickState(clickState ?: "Disabled")
            mixpanelAppEvents?.api?.people?.set("Sound Switch", clickState)
        }
    }

    /**
     * Set up a super properties to track in mixpanel
     */
    fun setSuperProperties(){
        // Mixpanel attaches registered super properties to each later event, so every subsequent
        // event carries the operating system.
        if (!userOptedOutFromAnalytics) {
           val superPropertiesObject = JSONObject()
            try{
                superPropertiesObject.put("Operating System", "Android")
            }catch(ex:JSONException){
                SbLog.log("JSON Exception " + ex.message)
            }
            mixpanelAppEvents?.api?.registerSuperProperties(superPropertiesObject)
        }
    }

    /**
     * Track the app firmware version
     * @param value
     */
    fun trackFirmwareVersion(value: String) {
        if (!userOptedOutFromAnalytics) {
            SbLog.setFirmWareVersion(value)
            if (ParseUtilities.isRegistered()) {
                mixpanelAppEvents?.api?.people?.set("Firmware Version", value)
            }
        }
    }

    /**
     * Track the app theme lights
     * @param value
     */
    fun trackThemeLight(value: String) {
        if (!userOptedOutFromAnalytics) {
            SbLog.setTheme(value)
            if (ParseUtilities.isRegistered()) {
                mixpanelAppEvents?.api?.people?.set("Theme Light Colors", value)
            }
        }
    }

    /**
     * Track the app hardware revision
     * @param value
     */
    fun trackHardwareRevision(value: String) {
        if (!userOptedOutFromAnalytics) {
            if (ParseUtilities.isRegistered()) {
                mixpanelAppEvents?.api?.people?.set("Hardware Revision", value)
            }
        }
    }

    /**
     * Track when the user clicks the share button
     */
    fun trackShareButton() {
        if (!userOptedOutFromAnalytics) {
            // Plain named events with no properties, each skipped while opted out.
            mixpanelAppEvents?.api?.track("Share Button")
        }
    }

    /**
     * Track when the user clicks the shop button
     */
    fun trackShopButton() {
        if (!userOptedOutFromAnalytics) {
            mixpanelAppEvents?.api?.track("Shop Button")
        }
    }

    /**
     * Track when the user clicks the customer support button
     */
    fun trackCustomerSupport() {
        if (!userOptedOutFromAnalytics) {
            mixpanelAppEvents?.api?.track("Customer Support")
        }
    }

    /**
     * Track the response of the happy / unhappy survey
     * @param response
     */
    fun trackHappySurvey(response: String) {
        // A JSON failure is only printed, and the event is still sent with whatever the object
        // holds.
        if (!userOptedOutFromAnalytics) {
            val eventObject = JSONObject()
            try {
                eventObject.put("Response", response)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            mixpanelAppEvents?.api?.track("Happy / Unhappy", eventObject)
        }
    }

    /**
     * Increment the impression counter of a promotion campaign
     * @param promotionCampaignId
     * @param counterType
     */
    fun trackPromotionCampaignImpression(promotionCampaignId: String?, counterType: PromotionCampaignCounters) {
        // A null or empty id skips the query entirely, with no log.
        if (!promotionCampaignId.isNullOrEmpty()) {
            try {
                // The query runs in the background. done fires later, after this method has
                // returned, so callers cannot see the outcome.
                PromotionCampaign.buildQuery(promotionCampaignId).getFirstInBackground(object : GetCallback<PromotionCampaign> {
                    override fun done(campaign: PromotionCampaign?, e: ParseException?) {
                        // A query error is only logged, and nothing is saved.
                        if (e != null) {
                            SbLog.loge(TAG, e)
                        } else if (campaign != null) {
                            when (counterType) {
                                // This return leaves done early, so the campaign is not saved.
                                PromotionCampaignCounters.UNKNOWN -> {
                                    SbLog.logw(TAG, "Trying to increment an unknown campaign counter type")
                                    return
                                }
                                PromotionCampaignCounters.OVERLAY_PROMPT -> campaign.increment("promptImpressionCount")
                                PromotionCampaignCounters.DISCOVER_CARD -> campaign.increment("discoverCardImpressionCount")
                                PromotionCampaignCounters.SETTINGS_BANNER -> campaign.increment("settingsBannerImpressionCount")
                                else -> {
                                }
                            }
                            // Reached after each known counter and after the empty else branch.
                            // The else branch saves the campaign with no field changed.
                            campaign.saveInBackground()
                        } else {
                            SbLog.log(TAG, "promotionQuery returned a null object")
                        }
                    }
                })
            } catch (e: Exception) {
                // Only exceptions thrown while building or starting the query land here. Failures
                // inside the query arrive as e in the callback above.
                e.message?.let {
                    SbLog.logToCloudNonFatalIssue("Promotion Campaign try query error: ", it)
                }
            }
        }
    }

    /**
     * If the metronome session last at least 5 seconds
     * @return Boolean
     */
    private fun didMetronomeSessionLastAtLeastThreshold(): Boolean {
        // Side effects: stores endTime and timeSpentInSeconds for the callers to read. For
        // example, startTime 10,000 with now at 16,200 gives 6.2 s, so the result is true. If the
        // start method never ran, startTime is 0 and the span reaches back to the epoch.
        endTime = Date().time.toDouble()
        timeSpentInSeconds = (endTime - startTime) / 1000.0
        val sessionLastedEnoughToCount = MIN_TIME_ELAPSED_BEFORE_TRACKING_PULSE_SESSION < timeSpentInSeconds
        return sessionLastedEnoughToCount
    }

    /**
     * User logged in and properties updated
     */
    fun userLoggedIn() {
        if (!userOptedOutFromAnalytics && ParseUtilities.isRegistered()) {
            // Only registered users are identified here. Anonymous users reach Mixpanel identity
            // through checkForMixpanelAnalyticsConditions.
            SbMixpanelUtils.identifyForMixpanel(mixpanelAppEvents)
        }
    }

    /**
     * Delete anonymous user mixpanel profile
     */
    fun deleteMixpanelAnonymousProfile() {
        // Acts only for anonymous users and does not look at the opt-out flag.
        if (!ParseUtilities.isRegistered()) {
            SbMixpanelUtils.deleteMixpanelData(mixpanelAppEvents)
        }
    }

    /**
     * User signed up and properties updated
     * @param context
     */
    fun userSignedUp(context: Context?) {
        if (!userOptedOutFromAnalytics) {
            if (ParseUtilities.isRegistered()) {
                // Both the alias and the Facebook registration event run only for a registered
                // user who has not opted out.
                SbMixpanelUtils.aliasAndIdentifyForMixpanel(context, mixpanelAppEvents)
                fbAppEvents?.trackCompletedRegistration()
            }
        }
    }

    /**
     * Check for the conditions to start tracking mixpanel
     * @param context
     * @param minimumTimesUsed
     * @param numberOfDaysUse
     */
    fun checkForMixpanelAnalyticsConditions(context: Context?, minimumTimesUsed: Int, numberOfDaysUse: Int) {
        // Both counters come from preferences. Here, the first is incremented in
        // trackMetronomeSessionEnd and both are zeroed in onUserLoggedOut.
        val timesUsed = SharedPreferencesUtils.getInt(context, "metronome_valid_session", 0)
        val daysItWasUsed = SharedPreferencesUtils.getInt(context, "number_of_app_opens_on_distinct_days", 0)
        // Both thresholds must be met. With limits 2 and 2, three sessions on one day fail, while
        // two sessions on two days pass. Passing sets the flag, after which
        // setupMixpanelAnalyticsProfile stops checking and the session counter stops growing.
        if (timesUsed >= minimumTimesUsed && daysItWasUsed >= numberOfDaysUse) {
            SbMixpanelUtils.aliasAndIdentifyForMixpanel(context, mixpanelAppEvents)
            SharedPreferencesUtils.setBoolean(context, "analytics_conditions_met_for_tracking", true)
        }
    }

    /**
     * Fetches, in the background, the first AnalyticsConditions row whose version field equals 1.
     */
    private fun getAnalyticsConfigurationFromParse(analyticsIntParseListener: OneParseObjectQueryResultListener) {
        val configQuery = ParseQuery.getQuery<ParseObject>("AnalyticsConditions")
        configQuery.whereEqualTo("version", 1)
        configQuery.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(`object`: ParseObject?, e: ParseException?) {
                // The listener's onSuccess receives the row only when logIfErrored returns true
                // for this result. Otherwise the listener is not called at all.
                if (logIfErrored(e, "AnalyticsConditions")) {
                    analyticsIntParseListener.onSuccess(`object`)
                }
            }
        })
    }

    /**
     * Setup the Mixpanel analytics profile
     * @param context
     */
    private fun setupMixpanelAnalyticsProfile(context: Context?) {
        // Skipped once the flag is set or the user is registered. Only anonymous users still below
        // the thresholds reach the check.
        if (!SharedPreferencesUtils.getBoolean(context, "analytics_conditions_met_for_tracking", false) && !ParseUtilities.isRegistered()) {
            // A null context counts as offline, so the default thresholds apply.
            val isOnline: Boolean = if (context != null) {
                ContextUtils.isConnected(context)
            } else {
                false
            }
            if (isOnline) {
                getAnalyticsConfigurationFromParse(object : OneParseObjectQueryResultListener {
                    override fun onSuccess(`object`: ParseObject?) {
                        if (`object` != null) {
                            // Parse's getInt returns 0 for a missing field, and a threshold of 0
                            // is met by any count.
                            val minimumTimeToUse = `object`.getInt("numberOfSessionsNeeded")
                            val numberOfDaysToUsedTheApp = `object`.getInt("appOpensInDifferentDaysNeeded")
                            checkForMixpanelAnalyticsConditions(context, minimumTimeToUse, numberOfDaysToUsedTheApp)
                        }
                    }

                    override fun onError(e: ParseException) {
                        // Same defaults as the offline branch below.
                        val defaultMinSessions = 2
                        val defaultMinDaysForAppOpens = 2
                        checkForMixpanelAnalyticsConditions(context, defaultMinSessions, defaultMinDaysForAppOpens)
                    }
                })
            } else {
                // Offline: both thresholds default to 2, and no network request is made.
                val defaultMinSessions = 2
                val defaultMinDaysForAppOpens = 2
                checkForMixpanelAnalyticsConditions(context, defaultMinSessions, defaultMinDaysForAppOpens)
            }
        }
    }

    /**
     * Should we track the session to Mixpanel
     * @param context
     * @return Boolean
     */
    private fun shouldTrackSessionToMixpanel(context: Context?): Boolean {
        // This call also stamps the current time into the key when the stored date is not today.
        // It therefore decides and updates in one step, and must run on every check.
        val isSameDateForAnySession = getLastMetronomeSessionDateAndUpdateToNow(context, "last_metronome_session_day")
        // With devices, both calls run, so both keys end up on today's date. The session is sent
        // unless both were already today. For example, the first device session after an earlier
        // plain session today gives any true and device false, so it is sent.
        if (numberOfConnectedDevices > 0) {
            val isSameDateForSessionWithDevice = getLastMetronomeSessionDateAndUpdateToNow(context, "last_metronome_session_day_with_device")
            if (isSameDateForAnySession && isSameDateForSessionWithDevice) {
                return false
            }
        } else {
            // Without devices, only the general key matters, and the device key is left untouched.
            if (isSameDateForAnySession) {
                return false
            }
        }
        return true
    }


    /**
     * Get the last metronome session date and update to now
     * @param context
     * @param key
     * @return Boolean
     */
    private fun getLastMetronomeSessionDateAndUpdateToNow(context: Context?, key: String): Boolean {
        var returnValue = false
        // A missing key reads as 0 ms, which is the epoch and not today. The first call therefore
        // returns false and stores the current time.
        val lastSessionDateMillis = SharedPreferencesUtils.getLong(context, key, 0L)
        val lastSessionDate = Date(lastSessionDateMillis)
        val lastSessionDateHappenedToday = SbTimeUtils.isSameDayAsToday(lastSessionDate)
        // The key is rewritten only when the stored date is not today. A true result, meaning a
        // session already happened today, leaves it unchanged.
        if (!lastSessionDateHappenedToday) {
            SharedPreferencesUtils.setLong(context, key, Date().time)
            returnValue = false
        } else {
            returnValue = true
        }
        return returnValue
    }

    /**
     * Set user email and name
     * @param user
     */
    private fun setUserEmailAndName(user: ParseUser) {
        // Email and name are sent only for registered users. The name is read from the Parse field
        // completeName.
        if (ParseUtilities.isRegistered()) {
            trackUserEmailChange(user.email)
            trackUserNameChange(user.getString("completeName"))
        }
    }

    /**
     * Track the email change
     * @param email
     */
    fun trackUserEmailChange(email: String?) {
        // A null email or name is dropped rather than sent.
        if (!userOptedOutFromAnalytics && email != null) {
            fbAppEvents?.trackEmailChange(email)
            mixpanelAppEvents?.trackEmailChange(email)
        }
    }

    fun setNumberOfSongsLoaded(number: Int){
        numberOfSongsLoaded = number
    }

    /**
     * Track the name change
     * @param name
     */
    fun trackUserNameChange(name: String?) {
        if (!userOptedOutFromAnalytics && name != null) {
            fbAppEvents?.trackNameChange(name)
            mixpanelAppEvents?.trackNameChange(name)
        }
    }

    /**
     * Update the user level
     * @param level
     */
    fun trackUserLevelChange(level: Int) {
        if (!userOptedOutFromAnalytics) {
            fbAppEvents?.trackUserLevelChange(level)
            mixpanelAppEvents?.trackUserLevelChange(level)
        }
        // The Parse save below runs even when opted out. Only the analytics calls above are gated.
        val user = ParseUtilities.getCurrentUser()
        if (user != null) {
            user.put("userLevel", level)
            // saveEventually keeps the change queued while the device is offline and sends it
            // later.
            user.saveEventually(object : SaveCallback {
                override fun done(e: ParseException?) {
                    if (e == null) {
                        // Installation targeting and owner tracking are refreshed only after a
                        // successful save.
                        ParseUtilities.addTargetingPropertiesToInstallation()
                        SBAnalyticsUtils.trackPulseOwner()
                    } else {
                        SbLog.log(e)
                    }
                }
            })
        }
    }

    /**
     * Check and update the user level
     * @param isExpert
     */
    fun checkAndUpdateUserLevel(isExpert: Boolean) {
        if (ParseUtilities.isRegistered()) {
            val currentUser = ParseUtilities.getCurrentUser()
            if (currentUser != null) {
                // Levels below 3 become 2, and expert becomes 4 whatever the current level. A
                // level of 3 or more without expert leaves newUserLevel at 0, meaning no change.
                // For example, level 1 gives 2, level 3 stays as is, and level 5 with expert gives
                // 4.
                var newUserLevel = 0
                val currentUserLevel = currentUser.getInt("userLevel")
                if (currentUserLevel < 3) {
                    newUserLevel = 2
                }
                if (isExpert) {
                    newUserLevel = 4
                }
                // Level 0 acts as "no update" here. Anonymous users get level 0 through
                // setUserProperties, which calls trackUserLevelChange directly.
                if (newUserLevel > 0) {
                    trackUserLevelChange(newUserLevel)
                }
            }
        }
    }

    /**
     * Set the user sign up date
     * @param user
     */
    private fun setUserSignUpDate(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            // Uses Mixpanel's reserved $created property. It falls back to now when Parse has no
            // creation date, and setOnce keeps the first value sent.
            mixpanelAppEvents?.api?.people?.setOnce("\$created", SbTimeUtils.dateAsString(user.createdAt ?: Date()))
        }
    }

    /**
     * Set the user instrument
     * @param user
     */
    private fun setUserInstrument(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            // Stored codes are translated to display labels. An unknown code becomes null, and
            // that null is still sent to both services.
            instrument = user.getString("instrument")
            if (instrument != null) {
                when (instrument) {
                    "kInstrumentClassGuitar" -> instrument = "Acoustic / Electric Guitar"
                    "kInstrumentClassBassGuitar" -> instrument = "Bass Guitar"
                    "kInstrumentClassKeys" -> instrument = "Piano / Keyboard"
                    "kInstrumentClassVocal" -> instrument = "Vocal"
                    "kInstrumentClassPercussive" -> instrument = "Drums / Percussion"
                    "kInstrumentClassHighStrings" -> instrument = "Violin / Viola"
                    "kInstrumentClassLowStrings" -> instrument = "Cello / Double Bass"
                    "kInstrumentClassUkelele" -> instrument = "Ukelele"
                    "kInstrumentClassWoodwind" -> instrument = "Wood Wind"
                    "kInstrumentClassBrass" -> instrument = "Brass"
                    "kInstrumentClassBrassReed" -> instrument = "Brass Reed"
                    "kInstrumentClassNotAMusician" -> instrument = "Not A Musician"
                    "kInstrumentClassNotClassified" -> instrument = "Custom Instrument"
                    else -> instrument = null
                }
                fbAppEvents?.trackInstrumentChange(instrument)
                mixpanelAppEvents?.api?.people?.set("Profile: Instrument", instrument)
            }
        }
    }

    /**
     * Set the user music style
     * @param user
     */
    private fun setUserMusicStyle(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            // Same translation rule as the instrument: an unknown code is sent as null.
            musicStyle = user.getString("musicStyle")
            if (musicStyle != null) {
                when (musicStyle) {
                    "kMusicalStyleHipHop" -> musicStyle = "Hip Hop"
                    "kMusicalStyleRock" -> musicStyle = "Rock"
                    "kMusicalStyleReggae" -> musicStyle = "Reggae"
                    "kMusicalStyleRnB" -> musicStyle = "RnB"
                    "kMusicalStylePop" -> musicStyle = "Pop"
                    "kMusicalStyleElectronic" -> musicStyle = "Electronic"
                    "kMusicalStyleClassical" -> musicStyle = "Classical"
                    "kMusicalStyleJazz" -> musicStyle = "Jazz"
                    "kMusicalStyleCountry" -> musicStyle = "Country"
                    "kMusicalStyleMetal" -> musicStyle = "Metal"
                    "kMusicalStyleLatin" -> musicStyle = "Latin"
                    "kMusicalStyleNotClassified" -> musicStyle = "Not Classified"
                    else -> musicStyle = null
                }
                fbAppEvents?.trackMusicStyleChange(musicStyle)
                mixpanelAppEvents?.api?.people?.set("Profile: Music Style", musicStyle)
            }
        }
    }

    /**
     * Set the user teacher
     * @param user
     */
    private fun setUserTeacher(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            // Parse's getBoolean gives false for a missing field, so an absent answer reports
            // "No".
            val isTeacher = user.getBoolean("musicTeacher")
            musicTeacher = if (isTeacher) "Yes" else "No"
            fbAppEvents?.trackMusicTeacherChange(musicTeacher)
            mixpanelAppEvents?.api?.people?.set("Profile: Music Teacher", musicTeacher)
        }
    }

    /**
     * Track library user
     */
    fun trackLibraryUser() {
        // setOnce, so the first "Yes" stays. This call does not look at the opt-out flag.
        mixpanelAppEvents?.api?.people?.setOnce("Library User", "Yes")
    }


    /**
     * Set the user music group
     * @param user
     */
    private fun setUserMusicGroup(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            val isMusicGroup = user.getBoolean("musicGroup")
            memberOfABand = if (isMusicGroup) "Yes" else "No"
            fbAppEvents?.trackMemberOfGroupChange(memberOfABand)
            mixpanelAppEvents?.api?.people?.set("Profile: Music Group", memberOfABand)

        }
    }

    /**
     * Set the user expertise
     * @param user
     */
    private fun setUserLevelExpertise(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            // A known code sends its label to Facebook, Mixpanel and the log helper. An unknown
            // code sets "Undefined" but reaches only the log helper. A missing field sets the
            // cache to null and sends nothing.
            levelOfExpertise = user.getString("levelOfExpertise")
            if (levelOfExpertise != null) {
                when (levelOfExpertise) {
                    "kSkillLevelNovice" -> {
                        levelOfExpertise = "Novice"
                        SbLog.setLevel(levelOfExpertise ?: "Undefined")
                        fbAppEvents?.trackLevelOfExpertiseChange(levelOfExpertise)
                        mixpanelAppEvents?.api?.people?.set("Profile: Skill Level", levelOfExpertise)
                    }
                    "kSkillLevelAdvanced"->{
                        levelOfExpertise = "Advanced"
                        SbLog.setLevel(levelOfExpertise ?: "Undefined")
                        fbAppEvents?.trackLevelOfExpertiseChange(levelOfExpertise)
                        mixpanelAppEvents?.api?.people?.set("Profile: Skill Level", levelOfExpertise)
                    }
                    "kSkillLevelProfessional" -> {
                        levelOfExpertise = "Professional"
                        SbLog.setLevel(levelOfExpertise ?: "Undefined")
                        fbAppEvents?.trackLevelOfExpertiseChange(levelOfExpertise)
                        mixpanelAppEvents?.api?.people?.set("Profile: Skill Level", levelOfExpertise)
                    }
                    else -> {
                        levelOfExpertise = "Undefined"
                        SbLog.setLevel("Undefined")
                    }
                }
            }
        }
    }

    /**
     * Set the user birthday
     * @param user
     */
    private fun setUserBirthday(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            // Only a present birthday is sent, and the Date is passed to Mixpanel unchanged.
            val birthday = user.getDate("birthday")
            if (birthday != null) {
                fbAppEvents?.trackBirthdayChange(birthday)
                mixpanelAppEvents?.api?.people?.set("Profile: Birthday", birthday)
            }
        }
    }

    /**
     * Set the user chosen country
     * @param user
     */
    private fun setUserChosenCountry(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            val chosenCountry = user.getString("country")
            if (chosenCountry != null) {
                fbAppEvents?.trackCountryChange(chosenCountry)
                mixpanelAppEvents?.api?.people?.set("Profile: Chosen Country", chosenCountry)
            }
        }
    }

    /**
     * Set the user gender
     * @param user
     */
    private fun setUserGender(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            var gender: String? = user.getString("gender")
            if (gender != null) {
                // Any other gender string is sent unchanged.
                if (gender == "kGenderMale") {
                    gender = "Male"
                } else if (gender == "kGenderFemale") {
                    gender = "Female"
                }
                fbAppEvents?.trackGenderChange(gender)
                mixpanelAppEvents?.api?.people?.set("Profile: Gender", gender)
            }
        }
    }
    /**
     * Track the Operating System
     */
    private fun setUserOperatingSystem(){
        if (!userOptedOutFromAnalytics) {
            mixpanelAppEvents?.api?.people?.set("Operating System", "Android")
        }
    }
    /**
     * Set the user newsletter permission
     * @param user
     */
    private fun setUserNewsletterPermission(user: ParseUser) {
        if (!userOptedOutFromAnalytics) {
            val newsLetterPermission = user.getBoolean("newsletterSignup")
            val permission = if (newsLetterPermission) "Yes" else "No"
            // The Yes/No value goes through the wrapper's own method rather than people.set.
            mixpanelAppEvents?.trackNewsletterPermission(permission)
        }
    }

    /**
     * Set the properties
     * @param user
     */
    fun setUserProperties(user: ParseUser?) {
        // Refreshes every cached profile field that trackMetronomeSessionEnd later reads. Email
        // and name are sent only for registered users.
        if (!userOptedOutFromAnalytics && user != null) {
            setUserEmailAndName(user)
            setUserSignUpDate(user)
            setUserInstrument(user)
            setUserMusicStyle(user)
            setUserTeacher(user)
            setUserMusicGroup(user)
            setUserLevelExpertise(user)
            setUserBirthday(user)
            setUserChosenCountry(user)
            setUserGender(user)
            setUserOperatingSystem()
            setUserNewsletterPermission(user)
            // Anonymous users are set to level 0, which also saves that level to the Parse user.
            if (!ParseUtilities.isRegistered()) {
                //When the user is anonymous give them level 0
                trackUserLevelChange(0)
            }
        }
    }

    /**
     * Track the number of pulse
     * @param numberOfSBPConnected
     */
    fun setPulseCounter(numberOfSBPConnected: Int) {
        // Stored even when opted out, since the session end code reads it. Only the log forwarding
        // below is gated.
        numberOfConnectedDevices = numberOfSBPConnected
        SbLog.log("NUMBER OF PULSE CONNECTED = $numberOfConnectedDevices")
        if (!userOptedOutFromAnalytics) {
            SbLog.setNumberOfPulseConnected(numberOfSBPConnected)
        }
    }

    /**
     * Track whether the user owns a Fendebex Pulse
     */
    fun trackPulseOwner() {
        if (!userOptedOutFromAnalytics) {
            // The owner flag comes from ParseUtilities. When true, Mixpanel's setOnce keeps the
            // earliest first-use date, while Facebook and the log helper are called again on each
            // call.
            val pulseOwner = ParseUtilities.isPulseOwnerFlag()
            val data = if (pulseOwner) "Yes" else "No"
            SbLog.setIsPulseOwner(pulseOwner)
            fbAppEvents?.trackSBPOwner(data)
            mixpanelAppEvents?.api?.people?.set("SBP Owner", data)
            // if the user is the owner then track the date of the first connection
            if (pulseOwner) {
                val date = SbTimeUtils.currentDateAsString()
                SbLog.setPulseConnectedFirstTime(date)
                fbAppEvents?.trackFendebexPulseFirstUse()
                mixpanelAppEvents?.api?.people?.setOnce("SBP Date of First Use", date)
            }
        }
    }

    /**
     * Track the first connection between app and SBP for registered users
     */
    fun trackSBPFirstConnection() {
        // Sent only for registered users who have not opted out.
        if (!userOptedOutFromAnalytics && ParseUtilities.isRegistered()) {
            mixpanelAppEvents?.api?.track("SBP First Connection")
        }
    }

    fun trackPulseSessionEnd(context: Context?, date: Date?) {
    }

    /**
     * Store the user's analytics opt out choice and set up the analytics again if they opted in
     * @param context
     * @param optOut
     */
    fun userOptOutValueChanged(context: Context, optOut: Boolean) {
        // The choice is saved before any setup, so init below reads the new value back from
        // preferences.
        SharedPreferencesUtils.setBoolean(context, "analytics_opt_out", optOut)
        userOptedOutFromAnalytics = optOut
        if (userOptedOutFromAnalytics) {
            resetAnalytics()
        }
        // Opting in re-runs init and, for registered users, re-sends every profile property.
        // Opting out leaves the wrappers assigned, but methods that check the flag stop sending.
        if (!optOut) {
            init(context)
            if (ParseUtilities.isRegistered()) {
                setUserProperties(ParseUtilities.getCurrentUser())
            }
        }
    }
}
