/*
 * Loads promotional overlay prompts from the Parse backend and reports the outcome to
 * caller-supplied listeners from Parse background callbacks. fetchAllPromotionalContent can first
 * save a dirty installation and then re-enter itself. It then queries the active campaign, and
 * PromotionCampaignCallback either hands a campaign prompt back or falls back to the
 * installation's prompt impression. Each successful path ends with retrieveRequiredData on a
 * PromotionOverlayPrompt, and most failure branches report null to the listener instead.
 * loadMarketingPromotionData loads a promotion by the id in a payload, and
 * retrieveLocalizedDataUsingCurrentLocaleWithFallback picks localized prompt text by device
 * language, falling back to English.
 */
package com.fendebex.pulse.utilities.marketing

import com.parse.GetCallback
import com.parse.ParseException
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.SaveCallback
import com.fendebex.pulse.data.model.parseobjects.Promotion
import com.fendebex.pulse.data.model.parseobjects.PromotionCampaign
import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPrompt
import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPromptImpression
import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPromptLocalizedData
import com.fendebex.pulse.data.model.pojos.PromotionOverlayPromptLoadedData
import com.fendebex.pulse.data.model.pojos.PromotionPayload
import com.fendebex.pulse.data.model.pojos.PromotionType
import com.fendebex.pulse.utilities.datastore.ParseUtilities
import com.obroro.ss.commons.util.CompletionListener
import com.obroro.ss.commons.util.SbLog

import java.util.Date
import java.util.Locale
import java.util.NoSuchElementException

/**
 * A singleton with no mutable state of its own; every call works only from its arguments, the
 * current installation and user, and Parse query results.
 */
object PromotionManager {
    /**
     * Checked by loadMarketingPromotionData: a payload whose modelVersion is "1.0.0" is queried,
     * while one with "2.0.0" or any other value is answered with null without touching the
     * network.
     */
    val supportedModelVersionsForPromotions = listOf("1.0.0")

    @JvmField
    val TAG = PromotionManager::class.java.simpleName

    /***
     * @param listener: Notified with null whenever no promotion gets loaded.
     */
    fun fetchAllPromotionalContent(
        isNetworkConnected: Boolean,
        wasAppUpdatedOrIsANewInstallation: Boolean,
        listener: LoadPromotionListener?,
        saveDirtyInstallation: Boolean,
        lastShownPromotionCampaign: String
    ) {
        // Without an installation, neither the dirty-save branch nor the impression fallback can
        // run, so the call ends here with null.
        val installation = ParseInstallation.getCurrentInstallation()
        if (installation == null) {
            SbLog.loge(TAG, "Current Installation is null")
            listener?.onPromotionLoaded(null)
            return
        }

        val currentInstallation = ParseInstallation.getCurrentInstallation()

        // If there is an unsaved change to Installation, save it before fetching.
        if (currentInstallation.isDirty() && saveDirtyInstallation) {
            SbLog.loge(TAG, "Saving dirty installation before fetching")
            SbLog.logBreadCrumb(TAG, "fetchAllPromotionalContent (dirty installation) -> saveCurrentInstallation", null)
            ParseUtilities.saveCurrentInstallationInBackground(object :
                    CompletionListener {
                override fun onSuccess() {
                    // Re-enters with saveDirtyInstallation set to false, so the second pass skips
                    // the save branch even if the installation is still dirty and cannot loop
                    // through save and fetch again; the other arguments pass through unchanged.
                    fetchAllPromotionalContent(
                            isNetworkConnected,
                            wasAppUpdatedOrIsANewInstallation,
                            listener,
                            false,
                            lastShownPromotionCampaign
                    )
                }

                // A failed save ends the whole fetch with null, and no campaign or impression is
                // queried.
                override fun onError(ex: Exception) {
                    SbLog.log(ex)
                    listener?.onPromotionLoaded(null)
                }
            })
        } else if (shouldTryToFetch(isNetworkConnected, wasAppUpdatedOrIsANewInstallation)) {
            // Asks for the active campaign first; the callback decides between showing that
            // campaign's prompt and falling back to the installation's impression.
            getPromotionTypeToBeFetched(object : PromotionTypeToFetchListener {
                override fun showPromotionCampaign(promotionData: PromotionOverlayPromptLoadedData?) {
                    if (promotionData != null) {
                        // The campaign type, id and name are stamped onto the prompt before
                        // retrieveRequiredData, so the loaded result carries them; a null prompt
                        // is reported as null.
                        promotionData.promotionOverlayPrompt?.apply {
                            this.setPromotionTypeAndCampaignData(
                                    promotionData.promotionType,
                                    promotionData.promotionCampaignId,
                                    promotionData.promotionCampaignName
                            )
                            this.retrieveRequiredData(listener)
                        } ?: listener?.onPromotionLoaded(null)
                    } else {
                        listener?.onPromotionLoaded(null)
                    }
                }

                // Fallback path, taken whenever the campaign lookup yields nothing showable.
                override fun showInstallationPromotionOverlay() {
                    fetchNewestPromotionOverlayPromptImpressionForInstallation(listener)
                }
            }, lastShownPromotionCampaign)

            retrieveAdvertisementBanner()
        } else {
            // Reached when offline or right after an update or new installation:
            // isNetworkConnected true with wasAppUpdatedOrIsANewInstallation true lands here, as
            // does any call with isNetworkConnected false.
            listener?.onPromotionLoaded(null)
            SbLog.loge(
                    TAG,
                    "Conditions not met for fetching: " +
                            "isNetworkConnected: $isNetworkConnected, wasAppUpdatedOrIsANewInstallation: " +
                            wasAppUpdatedOrIsANewInstallation
            )
        }
    }

    fun isPromotionCampaignSuitableForUser(audienceBitmask: Int): Boolean {
        return if (audienceBitmask >= 0) {
            val currentUser = ParseUtilities.getCurrentUser()
            val userLevel =
                    if (currentUser != null) ParseUtilities.getUserLevel(currentUser) else null
            val userLevelMask = userLevel ?: 0

            SbLog.logi(
                    TAG,
                    "Should present promotion campaign: false. userLevel: $userLevelMask & audience: $audienceBitmask"
            )

            false
        } else {
            SbLog.loge(TAG, "Not valid audienceBitmask: $audienceBitmask")
            false
        }
    }

    private fun getPromotionTypeToBeFetched(
        listener: PromotionTypeToFetchListener,
        lastShownPromotionCampaign: String
    ) {
        // The campaign query is built for the current moment, only its first match is read, and
        // lastShownPromotionCampaign travels with the callback so the same campaign is not offered
        // twice.
        PromotionCampaign.buildQuery(Date()).getFirstInBackground(PromotionCampaignCallback(lastShownPromotionCampaign, listener))
    }

    /**
     * Fetch only when connected and not just updated or installed: (true, false) gives true;
     * (true, true) and (false, either) give false.
     */
    private fun shouldTryToFetch(isNetworkConnected: Boolean, wasAppUpdatedOrIsANewInstallation: Boolean): Boolean {
        return isNetworkConnected && !wasAppUpdatedOrIsANewInstallation
    }

    /**
     * Reads the impression returned first by this installation's impression query, marks it viewed
     * and saves it before loading its prompt, so an impression already marked viewed is answered
     * with null on later calls.
     */
    fun fetchNewestPromotionOverlayPromptImpressionForInstallation(listener: LoadPromotionListener?) {
        val currentInstallation = ParseInstallation.getCurrentInstallation()
        if (currentInstallation != null) {
            val impressionQuery =
                    PromotionOverlayPromptImpression().buildQuery(currentInstallation)
            impressionQuery.getFirstInBackground(object :
                    GetCallback<PromotionOverlayPromptImpression> {
                override fun done(
                        promotionOverlayPromptImpression: PromotionOverlayPromptImpression?,
                        e: ParseException?
                ) {
                    // Branch order matters: an error wins first, then a real impression; a null
                    // result with no error falls to the else branch and is logged as an unknown
                    // format.
                    when {
                        e != null -> {
                            listener?.onPromotionLoaded(null)
                        }
                        promotionOverlayPromptImpression is PromotionOverlayPromptImpression -> {
                            // An impression pointing at no prompt has nothing to load and is
                            // reported as null.
                            if (promotionOverlayPromptImpression.overlayPrompt == null) {
                                listener?.onPromotionLoaded(null)
                                SbLog.log(
                                        NoSuchElementException(
                                                "Advertisement Prompt Impression object has no advertisement prompt value."
                                        )
                                )
                            } else {
                                // The prompt's data is loaded only after the viewed flag is saved;
                                // if the save fails, null is reported and nothing is loaded.
                                if (!promotionOverlayPromptImpression.viewed) {
                                    promotionOverlayPromptImpression.viewed = true
                                    promotionOverlayPromptImpression.saveInBackground(object :
                                            SaveCallback {
                                        override fun done(saveException: ParseException?) {
                                            if (saveException == null) {
                                                promotionOverlayPromptImpression.overlayPrompt?.apply {
                                                    this.retrieveRequiredData(listener)
                                                }
                                            } else {
                                                listener?.onPromotionLoaded(null)
                                                SbLog.log(saveException)
                                            }
                                        }
                                    })
                                } else {
                                    listener?.onPromotionLoaded(null)
                                    SbLog.log(TAG, "Promotion already viewed")
                                }
                            }
                        }
                        else -> {
                            listener?.onPromotionLoaded(null)
                            SbLog.log(
                                    ClassCastException("Advertisement Prompt Impression object has an unknown format.")
                            )
                        }
                    }
                }
            })
        } else {
            // No installation means there is no key for the impression query, so null is reported
            // and a ParseException is logged.
            listener?.onPromotionLoaded(null)
            SbLog.log(
                    ParseException(
                            Throwable(
                                    "Unable to retrieve Installation object for fetching advertisement prompt"
                            )
                    )
            )
        }
    }

    private fun retrieveAdvertisementBanner() {

    }

    /**
     * Turns the active-campaign result into one of the two PromotionTypeToFetchListener outcomes:
     * a new campaign whose promotion loads and whose audience fits goes to showPromotionCampaign,
     * and other outcomes mostly go to showInstallationPromotionOverlay.
     */
    private class PromotionCampaignCallback(
            private val lastShownPromotionCampaign: String,
            private val listener: PromotionTypeToFetchListener?
    ) : GetCallback<PromotionCampaign> {

        override fun done(promotionCampaign: PromotionCampaign?, e: ParseException?) {
            // Holds the campaign's Promotion pointer only when there is no error, a campaign
            // exists, it has a promotion and its objectId differs from lastShownPromotionCampaign.
            // For example, if the last shown id and the campaign objectId are both "abc", this is
            // null and the installation overlay is used.
            val promotionQuery = when {
                e != null -> {
                    SbLog.loge(TAG, e)
                    null
                }
                promotionCampaign == null -> {
                    SbLog.log(TAG, "promotionQuery returned a null object")
                    null
                }
                promotionCampaign.promotion == null -> {
                    SbLog.log(
                            NoSuchElementException(
                                    "Promotion Campaign object has no promotion value."
                            )
                    )
                    null
                }
                promotionCampaign.objectId != lastShownPromotionCampaign -> promotionCampaign.promotion
                else -> {
                    SbLog.log(TAG, "Not showing active promotion campaign since it was already shown")
                    null
                }
            }

            if (promotionQuery != null) {
                // fetchInBackground fills in the pointer's fields; a fetch error falls back to the
                // installation overlay rather than reporting nothing.
                promotionQuery.fetchInBackground(GetCallback<Promotion> { promotion, e2 ->
                    when {
                        e2 != null -> {
                            SbLog.loge(TAG, e2)
                            listener?.showInstallationPromotionOverlay()
                        }
                        promotion != null -> {
                            // A missing audienceBitmask becomes -1, which
                            // isPromotionCampaignSuitableForUser treats as invalid, so that
                            // campaign is not shown.
                            if (isPromotionCampaignSuitableForUser(promotionCampaign?.audienceBitmask
                                            ?: -1)
                            ) {
                                // Packs the prompt with PromotionType.CAMPAIGN and the campaign's
                                // id and name; showPromotionCampaign in fetchAllPromotionalContent
                                // copies these onto the prompt.
                                listener?.showPromotionCampaign(
                                        PromotionOverlayPromptLoadedData(
                                                promotion.overlayPrompt, PromotionType.CAMPAIGN,
                                                promotionCampaign?.objectId, promotionCampaign?.name
                                        )
                                )
                            } else {
                                listener?.showInstallationPromotionOverlay()
                            }
                        }
                    }
                })
            } else {
                listener?.showInstallationPromotionOverlay()
            }
        }
    }

    /**
     * Looks up the Promotion row whose objectId matches the payload. include("overlayPrompt")
     * returns the prompt's fields in the same response, and the createdAt ordering only matters if
     * more than one row matches.
     */
    fun loadMarketingPromotionData(listener: LoadPromotionListener?, payload: PromotionPayload) {
        if (this.supportedModelVersionsForPromotions.contains(payload.modelVersion)) {
            val promotionQuery = ParseQuery.getQuery<ParseObject>("Promotion").apply {
                this.include("overlayPrompt")
                this.orderByDescending("createdAt")
                this.whereEqualTo("objectId", payload.objectId)
            }
            // Catches exceptions thrown while starting the query and reports null; errors
            // delivered later arrive in done instead.
            try {
                promotionQuery.getFirstInBackground(object : GetCallback<ParseObject> {
                    override fun done(parseObject: ParseObject?, e: ParseException?) {
                        when {
                            e != null -> {
                                e.message?.let {
                                    SbLog.logToCloudNonFatalIssue(
                                            "loadMarketingPromotionData query error: ",
                                            it
                                    )
                                }
                                listener?.onPromotionLoaded(null)
                            }
                            parseObject == null -> {
                                SbLog.log(TAG, "promotionQuery returned a null object")
                                listener?.onPromotionLoaded(null)
                            }
                            else -> {

                                // The cast fails if the returned object is not a Promotion
                                // subclass instance; that case and a promotion without a prompt
                                // both report null.
                                try {
                                    (parseObject as Promotion).overlayPrompt?.let {
                                        it.retrieveRequiredData(listener)
                                    } ?: listener?.onPromotionLoaded(null)

                                } catch (t: Throwable) {
                                    SbLog.logToCloudNonFatalIssue("Exception casting Promotion")
                                    listener?.onPromotionLoaded(null)
                                }
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                e.message?.let {
                    SbLog.logToCloudNonFatalIssue(
                            "loadMarketingPromotionData query error: ",
                            it
                    )
                }

                listener?.onPromotionLoaded(null)
            }
        } else {
            listener?.onPromotionLoaded(null)
        }
    }

    /**
     * Localized data for the advertisement overlay prompt based on the current language, else fallback to English
     */
    fun retrieveLocalizedDataUsingCurrentLocaleWithFallback(
            listener: LoadPromotionOverlayPromptLocalizedDataListener?,
            overlayPrompt: PromotionOverlayPrompt
    ) {
        // The device language is adjusted for Chinese by adding a script suffix taken from the
        // full locale. zh_CN gives "zh-Hans", zh_TW and zh_HK_#Hant give "zh-Hant", an unlisted
        // region such as zh_SG gives "zh-Hans", and fr_FR stays "fr".
        val languageCode = run {
            var languageCode = Locale.getDefault().language
            SbLog.log(TAG, "languageCode standard language is: $languageCode")

            // Parse value for chinese is zh-Hans, zh-Hant, and not zh which the default
            languageCode = when (languageCode) {
                Locale("zh").language -> {
                    languageCode + when (Locale.getDefault().toString()) {
                        "zh_CN" -> "-Hans"
                        "zh_TW", "zh_TW_#Hant", "zh_HK", "zh_HK_#Hant", "zh_MO_#Hant", "zh_#Hant" -> "-Hant"
                        else -> "-Hans" // If china unknown still default to "zh-Hans" which is Simplified Chinese
                    }
                }
                else -> languageCode
            }
            languageCode
        }

        // Shared by both callbacks: it is set by the first query or by the English fallback, and
        // whatever it holds when the fallback finishes is delivered, which is null if neither
        // produced a usable row.
        var overAllResult: PromotionOverlayPromptLocalizedData? = null

        val localeQuery = ParseQuery.getQuery<ParseObject>("PromotionOverlayPromptLocalizedData").apply {
            this.orderByDescending("createdAt")
            this.whereEqualTo("overlayPrompt", overlayPrompt)
            this.whereEqualTo("locale", languageCode)
        }

        localeQuery.getFirstInBackground(object : GetCallback<ParseObject> {
            override fun done(result: ParseObject?, error: ParseException?) {
                // A failed cast leaves overAllResult null, so the English fallback runs just as it
                // does for a missing row or a query error.
                if (error == null && result != null) {
                    try {
                        overAllResult = result as PromotionOverlayPromptLocalizedData
                    } catch (t: Throwable) {
                        SbLog.logToCloudNonFatalIssue("Exception casting PromotionOverlayPromptLocalizedData")
                    }
                }

                when {
                    overAllResult != null && error == null -> {
                        listener?.onPromotionLocalizedDataLoaded(overAllResult)
                    }

                    else -> {

                        // The same query with locale "en" starts only inside the first callback,
                        // so a language with no row costs two sequential round trips.
                        val englishQuery = ParseQuery.getQuery<ParseObject>("PromotionOverlayPromptLocalizedData").apply {
                            this.orderByDescending("createdAt")
                            this.whereEqualTo("overlayPrompt", overlayPrompt)
                            this.whereEqualTo("locale", "en")
                        }

                        // try again with English
                        englishQuery.getFirstInBackground(object : GetCallback<ParseObject> {
                            override fun done(fallbackResult: ParseObject?, fallbackError: ParseException?) {
                                when {
                                    // A fallback error skips any assignment, so the listener below
                                    // receives null.
                                    fallbackError == null -> {

                                        if (fallbackResult != null) {
                                            try {
                                                overAllResult = fallbackResult as PromotionOverlayPromptLocalizedData
                                            } catch (t: Throwable) {
                                                SbLog.logToCloudNonFatalIssue("Exception casting PromotionOverlayPromptLocalizedData")
                                            }

                                        } else {
                                            SbLog.logToCloudNonFatalIssue(
                                                    TAG,
                                                    "error getting PromotionOverlayPromptLocalizedData for $languageCode; ${fallbackError?.message}"
                                            )
                                        }
                                    }

                                }

                                // On the fallback path the listener is invoked once, with the
                                // English row or null.
                                listener?.onPromotionLocalizedDataLoaded(overAllResult)
                            }
                        })
                    }
                }
            }
        })
    }


    /**
     * Receives the result of campaign selection: showPromotionCampaign with the campaign's loaded
     * prompt data, or showInstallationPromotionOverlay to switch to the installation's impression.
     */
    interface PromotionTypeToFetchListener {
        fun showPromotionCampaign(promotionData: PromotionOverlayPromptLoadedData?)
        fun showInstallationPromotionOverlay()
    }

    /**
     * Receives either what retrieveRequiredData produces or null from a failing branch; null means
     * there is nothing to show.
     */
    interface LoadPromotionListener {
        // promotionOverlayPromptData can be null
        fun onPromotionLoaded(promotionOverlayPromptData: PromotionOverlayPromptLoadedData?)
    }

    /**
     * Receives the localized row for the device language, the English row, or null when neither
     * was found or could be cast.
     */
    interface LoadPromotionOverlayPromptLocalizedDataListener {
        fun onPromotionLocalizedDataLoaded(localizedData: PromotionOverlayPromptLocalizedData?)
    }
}
