/*
 * Stored-preference checks for one promotion campaign, a reset of that state, and the choice of
 * shop button resource.
 */
package com.obroro.ss.commons.util

import android.content.Context
import com.obroro.fendebex.R
import java.util.Date

object PromotionUtils {

    fun isPromotionCampaignActive(context: Context?): Boolean {
        // 172800000 ms is two days; the stored time minus the moment two days before now is at
        // most two days only when the stored time is no later than now.
        if ("Pulse 40% Discount" == SharedPreferencesUtils.getString(context, "active_campaign_name") &&
            Date(SharedPreferencesUtils.getLong(context, "active_campaign_time_date", 0L)).noOfMillisecondsFrom(subtractDays(Date(), 2)) <= 172800000L) {
            return true
        }

        return false
    }

    fun clearPromotionCampaignLocalData(context: Context?) {
        SharedPreferencesUtils.setString(context, "active_campaign_name", "")
        SharedPreferencesUtils.setLong(context, "active_campaign_time_date", 0)
    }

    /**
     * Returns a string resource id, not the URL text; the campaign id is chosen only when the card
     * title matches the campaign title string.
     */
    fun getShopNowButtonUrl(context: Context?, cardTitle: String?): Int {
        return if (isPromotionCampaignActive(context) && cardTitle == ContextUtils.getStringRes(context, R.string.DISCOVER_CARD_PROMOTION_CAMPAIGN_1_TITLE)) {
            R.string.SB_DISCOVER_CARD_PROMOTION_CAMPAIGN_SHOP_NOW_URL
        }
        else {
            R.string.SB_SHOP_URL
        }
    }

}
