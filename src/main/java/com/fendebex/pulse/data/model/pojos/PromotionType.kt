/*
 * Names the promotion kinds; invalid loaded data uses UNKNOWN.
 */
package com.fendebex.pulse.data.model.pojos

enum class PromotionType {
    UNKNOWN,
    CAMPAIGN,
    FOR_INSTALLATION
}
