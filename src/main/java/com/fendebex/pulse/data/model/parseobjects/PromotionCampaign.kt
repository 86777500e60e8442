/*
 * Maps the Parse class PromotionCampaign to an object whose fields are ParseDelegate properties,
 * and builds queries for it. One query lists Android campaigns that are running at a given date,
 * fetching the linked promotion in the same request. The other fetches a single campaign by
 * objectId.
 */
package com.fendebex.pulse.data.model.parseobjects

import com.parse.ParseClassName
import com.parse.ParseObject
import com.parse.ParseQuery
import com.obroro.ss.commons.parse.ParseDelegate
import com.obroro.ss.commons.util.SbLog
import java.util.Date

@ParseClassName("PromotionCampaign")
class PromotionCampaign : ParseObject() {
    var promotion by ParseDelegate<Promotion?>()
    var name by ParseDelegate<String>()
    var startDate by ParseDelegate<Date>()
    var endDate by ParseDelegate<Date>()
    var discoverCardImpressionCount by ParseDelegate<Int>()
    var settingsBannerImpressionCount by ParseDelegate<Int>()
    var promptImpressionCount by ParseDelegate<Int>()
    var audienceBitmask by ParseDelegate<Int>()

    companion object {

        fun buildQuery(date: Date): ParseQuery<PromotionCampaign> {
            val query = ParseQuery.getQuery(PromotionCampaign::class.java)
            SbLog.log(TAG, "Querying for date: $date")
            query.include("promotion")
            query.whereEqualTo("deviceType", "android")
            // Oldest campaigns come first, so callers taking the first result get the
            // earliest-created campaign that matches.
            query.orderByAscending("createdAt")
            // The window is endDate >= date and startDate < date, so both ends are not treated
            // alike: with date 10:00, a campaign ending at 10:00 matches, but one starting at
            // 10:00 does not.
            query.whereGreaterThanOrEqualTo(PARSE_KEY_END_DATE, date)
            query.whereLessThan(PARSE_KEY_START_DATE, date)
            return query
        }

        fun buildQuery(promotionCampaignObjectId: String): ParseQuery<PromotionCampaign> {
            val query = ParseQuery.getQuery(PromotionCampaign::class.java)
            SbLog.log(TAG, "Querying for objectId: $promotionCampaignObjectId")
            query.whereEqualTo(PARSE_KEY_OBJECT_ID, promotionCampaignObjectId)
            return query
        }

        private const val TAG = "PromotionCampaign"
        private const val PARSE_KEY_START_DATE = "startDate"
        private const val PARSE_KEY_END_DATE = "endDate"
        private const val PARSE_KEY_OBJECT_ID = "objectId"
    }
}
