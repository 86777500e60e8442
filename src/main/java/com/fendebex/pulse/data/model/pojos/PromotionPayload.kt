/*
 * Pairs a nullable objectId with a nullable modelVersion.
 */
package com.fendebex.pulse.data.model.pojos

data class PromotionPayload (
    val objectId: String?,
    val modelVersion: String?
)
