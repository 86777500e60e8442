/*
 * Sets up two low-importance notification channels and builds the notifications posted to them.
 * Each builder targets a channel by its ID, so on Android O and later createChannels has to run
 * before those notifications can appear. The player notification stays ongoing and sends exit, and
 * optionally play/pause, as service intents to SBService. The promotion notification can be
 * dismissed and plays the default notification sound. Tapping either one opens MainActivity.
 */
package com.fendebex.pulse.utilities.messages

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.fendebex.pulse.services.SBService
import com.fendebex.pulse.utilities.Utils
import com.obroro.fendebex.R
import com.obroro.ss.activity.MainActivity

/**
 * Wrapping a Context lets the class call getSystemService and getColor directly.
 */
class NotificationUtils(base: Context) : ContextWrapper(base) {

    /**
     * Looked up on first access and cached in mManager; the assertion holds because the branch
     * above fills it.
     */
    val manager: NotificationManager
        get() {
            if (mManager == null) {
                mManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }

            return mManager!!
        }

    private var mManager: NotificationManager? = null

    /**
     * Below O nothing happens. On O and later, creating an ID that already exists does not reset
     * settings the user changed, so repeated calls leave existing channels as they are.
     */
    fun createChannels() {

        // create android channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel

            //PlayerChannel
            val mChannelPlayer = NotificationChannel(
                PLAYER_CHANNEL_ID,
                PLAYER_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )

            setDiscreteBehaviourToChannel(mChannelPlayer)

            manager.createNotificationChannel(mChannelPlayer)

            //MarketingPromotionChannel
            val mChannelMarketingPromotion = NotificationChannel(
                MARKETING_PROMOTION_CHANNEL_ID,
                MARKETING_PROMOTION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            )

            setDiscreteBehaviourToChannel(mChannelMarketingPromotion)

            manager.createNotificationChannel(mChannelMarketingPromotion)
        }
    }

    /**
     * Turns off lights, vibration and launcher badges, and shows full content on the lock screen.
     */
    private fun setDiscreteBehaviourToChannel(channel: NotificationChannel) {
        channel.enableLights(false)
        channel.enableVibration(false)
        channel.setShowBadge(false)
        channel.lightColor = getColor(R.color.SBTeal)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    companion object {

        /**
         * Public for callers that post the promotion notification; this class never uses it.
         */
        const val MARKETING_PROMOTION_NOTIFICATION_ID = 1
        private const val PLAYER_CHANNEL_ID = "com.fendebex.pulse.PLAYER"
        private const val PLAYER_CHANNEL_NAME = "Metronome Player Control"
        private const val MARKETING_PROMOTION_CHANNEL_ID = "com.fendebex.pulse.PROMOTION"
        private const val MARKETING_PROMOTION_CHANNEL_NAME = "Special Promotions"

        /**
         * Returns null only when mContext.resources is null, through the elvis return on the title
         * below.
         */
        fun getMetronomePlayerControlNotification(
            mContext: Context,
            withPlayPauseButton: Boolean
        ): Notification? {

            val mBuilder = NotificationCompat.Builder(mContext, PLAYER_CHANNEL_ID)

            // Init intent to open MainActivity
            val notifyIntent = getOpenMetronomePlayerNotificationIntent(mContext)

            // Package it inside pending intent
            val pendingNotifyIntent = getPendingIntent(mContext, notifyIntent)

            // Init intent to stop service
            val stopServiceIntent = Intent(mContext, SBService::class.java)
            stopServiceIntent.action = "com.fendebex.pulse.ACTION_STOP_SERVICE"
            // Stop and play/pause share request code 0 but have different actions, so Android
            // treats them as distinct intents and each gets its own PendingIntent.
            val pendingStopServiceIntent = PendingIntent.getService(mContext, 0, stopServiceIntent, 0)

            // Init intent to play/pause metronome
            val playPauseIntent = Intent(mContext, SBService::class.java)
            playPauseIntent.action = "com.fendebex.pulse.ACTION_METRONOME_ON_OFF"
            val pendingPlayPauseIntent = PendingIntent.getService(mContext, 0, playPauseIntent, 0)

            // Select large icon
            val largeIcon = getStandardLargeIcon(mContext)

            mBuilder.setContentTitle(mContext.resources?.getString(com.wang.avi.R.string.app_name) ?: return null)
                .setSmallIcon(getStandardSmallIconId())
                .setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false))
                .setContentIntent(pendingNotifyIntent)
                .setOngoing(true)
                .addAction(
                    R.drawable.ic_exit,
                    mContext.getString(R.string.NOTIFICATION_DRAWER_BUTTON_TITLE_EXIT),
                    pendingStopServiceIntent
                )

            // Added after the exit action, so play/pause appears second in the drawer.
            if (withPlayPauseButton) {
                mBuilder.addAction(
                    R.drawable.ic_play,
                    mContext.getString(R.string.KEY_SHORTCUT_DISCOVERABILIY_TITLE_PLAY_PAUSE),
                    pendingPlayPauseIntent
                )
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setColor(ContextCompat.getColor(mContext, R.color.SBTeal))
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Colorizing uses the teal color set just above.
                mBuilder.setColorized(true)
            }

            return mBuilder.build()
        }

        fun getMarketingPromotionNotification(
            mContext: Context,
            title: String, body: String?
        ): Notification {

            val mBuilder = NotificationCompat.Builder(mContext, MARKETING_PROMOTION_CHANNEL_ID)

            val notifyIntent = getOpenMetronomePlayerNotificationIntent(mContext)
            val pendingNotifyIntent = getPendingIntent(mContext, notifyIntent)
            val largeIcon = getStandardLargeIcon(mContext)
            val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // The body is optional; a null body leaves the notification showing only its title.
            if (null != body) {
                mBuilder.setContentText(body)
            }

            // Not ongoing, so unlike the player notification the user can swipe it away.
            mBuilder.setContentTitle(title)
                .setSound(alarmSound)
                .setSmallIcon(getStandardSmallIconId())
                .setLargeIcon(Bitmap.createScaledBitmap(largeIcon, 128, 128, false))
                .setContentIntent(pendingNotifyIntent)
                .setOngoing(false)

            return mBuilder.build()
        }

        /**
         * On O and later the drawable is loaded through ContextCompat and converted by
         * Utils.drawableToBitmap; earlier versions decode the resource with BitmapFactory. The !!
         * throws if the drawable can't be loaded.
         */
        private fun getStandardLargeIcon(mContext: Context): Bitmap {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                Utils.drawableToBitmap(ContextCompat.getDrawable(mContext, R.drawable.app_icon)!!)
            else
                BitmapFactory.decodeResource(mContext.resources, R.drawable.app_icon)
        }

        /**
         * Both branches return app_icon, so the API level doesn't change the result.
         */
        private fun getStandardSmallIconId(): Int {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                R.drawable.app_icon
            else
                R.drawable.app_icon
        }

        private fun getOpenMetronomePlayerNotificationIntent(mContext: Context): Intent {
            val notifyIntent = Intent(mContext, MainActivity::class.java)
            notifyIntent.action = "com.fendebex.pulse.ACTION_ENTER_ACTIVITY"

            // Set the Activity to start in a new, empty task
            notifyIntent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            return notifyIntent
        }

        /**
         * FLAG_UPDATE_CURRENT keeps it usable for every tap. Both notifications pass equal intents with
         * request code 0, so they share one PendingIntent.
         */
        private fun getPendingIntent(mContext: Context, actionIntent: Intent): PendingIntent {
            return PendingIntent.getActivity(
                mContext, 0, actionIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

    }
}
