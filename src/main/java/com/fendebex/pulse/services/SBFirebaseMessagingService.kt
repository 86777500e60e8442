/*
 * Android Service acting as a RemoteMessagingUtility listener: showMarketingPromotionNotification
 * builds a notification through NotificationUtils and posts it with the system
 * NotificationManager.
 */
package com.fendebex.pulse.services

import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.fendebex.pulse.data.model.pojos.PromotionPayload
import com.fendebex.pulse.utilities.messages.NotificationUtils
import com.fendebex.pulse.utilities.messages.RemoteMessagingUtility
import com.obroro.ss.commons.util.SbLog

/**
 * Shows marketing promotion notifications.
 */
class SBFirebaseMessagingService : Service(),
    RemoteMessagingUtility.Listener {

    companion object {
        private val TAG = SBFirebaseMessagingService::class.java.simpleName
    }

    /**
     * Returning null means clients cannot bind to this service.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun broadcastShowMarketingPromotionPopupDialog(payload: PromotionPayload) {
    }

    override fun showMarketingPromotionNotification(messageTitle: String, url: String) {
        SbLog.log(TAG, "showMarketingPromotionNotification: $messageTitle; $url")
        val notification =
            NotificationUtils.getMarketingPromotionNotification(
                this, messageTitle, url
            )
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The fixed id 1 makes a new promotion replace any promotion notification still shown,
        // rather than stacking beside it.
        notificationManager.notify(1, notification)
    }
}
