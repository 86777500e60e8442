/*
 * Maps the Parse class PromotionOverlayPromptImpression, which links an overlay prompt to a viewed
 * flag. buildQuery finds one installation's unviewed impressions. It keeps only those whose prompt
 * is still live and whose model version is supported. The newest impression comes first.
 */
package com.fendebex.pulse.data.model.parseobjects

import com.parse.ParseClassName
import com.parse.ParseInstallation
import com.parse.ParseObject
import com.parse.ParseQuery
import com.fendebex.pulse.utilities.marketing.PromotionManager
import com.obroro.ss.commons.parse.ParseDelegate
import com.obroro.ss.commons.util.SbLog
import java.util.Date

@ParseClassName("PromotionOverlayPromptImpression")
class PromotionOverlayPromptImpression : ParseObject() {
    var overlayPrompt by ParseDelegate<PromotionOverlayPrompt?>()
    var viewed by ParseDelegate<Boolean>()

    fun buildQuery(installation: ParseInstallation): ParseQuery<PromotionOverlayPromptImpression> {
        val query = ParseQuery.getQuery(PromotionOverlayPromptImpression::class.java)
        SbLog.log(TAG, "Querying for installation: " + installation.objectId)
        // Includes the prompt so its fields arrive with each impression.
        query.include(PARSE_KEY_OVERLAY_PROMPT)
        query.whereEqualTo(PARSE_KEY_PARSE_INSTALLATION, installation)
        query.whereEqualTo(PARSE_KEY_VIEWED, false)

        // The subquery keeps prompts that are active, have a deactivationDate later than the
        // moment the query is built, and have a modelVersion in
        // PromotionManager.supportedModelVersionsForPromotions.
        val overlayPromptQuery = ParseQuery.getQuery(PromotionOverlayPrompt::class.java)
        overlayPromptQuery.whereEqualTo("active", true)
        overlayPromptQuery.whereGreaterThan(PARSE_DEACTIVATION_DATE, Date())
        overlayPromptQuery.whereContainedIn("modelVersion", PromotionManager.supportedModelVersionsForPromotions)
        query.whereMatchesQuery(PARSE_KEY_OVERLAY_PROMPT, overlayPromptQuery)
        query.orderByDescending("createdAt")
        return query
    }

    companion object {
        private const val TAG = "PromotionOverlayPromptImpression"
        private const val PARSE_KEY_OVERLAY_PROMPT = "overlayPrompt"
        private const val PARSE_KEY_PARSE_INSTALLATION = "installation"
        private const val PARSE_KEY_VIEWED = "viewed"
        private const val PARSE_DEACTIVATION_DATE = "deactivationDate"
    }
}
