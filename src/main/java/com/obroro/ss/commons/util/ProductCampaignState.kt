/*
 * Integer constants for a product campaign's state: coming soon, live and ended.
 */
package com.obroro.ss.commons.util

object ProductCampaignState {
    const val COMING_SOON = 0
    const val LIVE = 1
    const val ENDED = 2
}
