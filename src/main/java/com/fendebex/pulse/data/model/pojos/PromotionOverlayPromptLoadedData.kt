/*
 * Bundles an overlay prompt with its promotion type and the name and id of its campaign, all of
 * which may be null.
 */
package com.fendebex.pulse.data.model.pojos

import com.fendebex.pulse.data.model.parseobjects.PromotionOverlayPrompt

data class PromotionOverlayPromptLoadedData(
        val promotionOverlayPrompt: PromotionOverlayPrompt?,
        val promotionType: PromotionType,
        val promotionCampaignId: String?,
        val promotionCampaignName: String?
) {
    companion object {
        /**
         * Has no prompt, type UNKNOWN and null campaign fields.
         */
        fun invalid() = PromotionOverlayPromptLoadedData(null, PromotionType.UNKNOWN, null, null)
    }
}
