/*
 * Names the promotion campaign counters: UNKNOWN plus three placements, an overlay prompt, a
 * discover card and a settings banner.
 */
package com.fendebex.pulse.utilities.analytics.constants

enum class PromotionCampaignCounters {
    UNKNOWN,
    OVERLAY_PROMPT,
    DISCOVER_CARD,
    SETTINGS_BANNER
}
