package com.fendebex.pulse.utilities.messages

import com.fendebex.pulse.data.model.pojos.PromotionPayload

object RemoteMessagingUtility {

    /**
     * Codes 0 to 2 tell whether a message carried a notification block, a data block, or both.
     */
    private val remoteMessageTypeNotificationOnly = 0 // originally without data block from FCM
    private val remoteMessageTypeDataOnly = 1 // originally without notification block from FCM
    private val remoteMessageTypeNotificationAndData = 2 // originally with notification block and data block from FCM

    val TAG = RemoteMessagingUtility::class.java.simpleName

    /**
     * The notification callback needs a non-null body, unlike getMarketingPromotionNotification.
     */
    interface Listener {
        fun showMarketingPromotionNotification(remoteNotificationTitle: String, remoteNotificationBody: String)
        fun broadcastShowMarketingPromotionPopupDialog(promotionPayload: PromotionPayload)
    }

}
