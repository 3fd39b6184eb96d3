/*
 * Creates the notification channels once per instance, then builds, posts and returns
 * notifications on demand. A call with persistent set to false yields the ongoing, low-priority
 * status notification, posted under id 1 on the low-importance channel. A call with persistent set
 * to true yields the high-priority alert under id 2, on one of two high-importance channels chosen
 * by isChildBase. Posting reuses these two ids, so each call replaces the earlier notification of
 * the same kind.
 */
package app.image

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import it.prilezo.mymi.R
import it.prilezo.mymi.activities.MainActivity

/**
 * Builds and posts the app's notifications: the status under id 1 (the foreground one) and the
 * alert under id 2.
 */
class NotificationHelper(private val context: Context) {

    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels exist only from API 26; on earlier versions NotificationCompat ignores the
        // channel id passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(STATUS_CHANNEL_ID,
                    context.getString(R.string.status_channel_name), NotificationManager.IMPORTANCE_LOW))
            manager.createNotificationChannel(NotificationChannel(ALERT_CHANNEL_ID,
                    context.getString(R.string.alert_channel_name), NotificationManager.IMPORTANCE_HIGH))
            manager.createNotificationChannel(NotificationChannel(ASSOCIATED_ALERT_CHANNEL_ID,
                    context.getString(R.string.associated_alert_channel_name), NotificationManager.IMPORTANCE_HIGH))
        }
    }

    fun createNotification(persistent: Boolean, title: String, text: String?, isChildBase: Boolean): Notification {

        // Alerts about this phone's own cushion and about an associated device go to separate
        // channels.
        val channelId = when {
            !persistent -> STATUS_CHANNEL_ID
            isChildBase -> ALERT_CHANNEL_ID
            else -> ASSOCIATED_ALERT_CHANNEL_ID
        }

        // Tapping any of these notifications opens MainActivity; request code 0 is shared by all
        // of them.
        val contentIntent = PendingIntent.getActivity(context, 0,
                Intent(context, MainActivity::class.java), 0)

        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)

        val notification: Notification
        if (persistent) {
            notification = builder.setPriority(NotificationCompat.PRIORITY_HIGH).build()
            manager.notify(ALERT_NOTIFICATION_ID, notification)
        } else {
            // Ongoing keeps the status notification from being swiped away by the user.
            notification = builder.setPriority(NotificationCompat.PRIORITY_LOW)
                    .setOngoing(true)
                    .build()
            manager.notify(STATUS_NOTIFICATION_ID, notification)
        }
        // The notification is returned as well as posted, so the caller gets the same object that
        // is now showing.
        return notification
    }

    companion object {
        private const val STATUS_CHANNEL_ID = "status"
        private const val ALERT_CHANNEL_ID = "alert"
        private const val ASSOCIATED_ALERT_CHANNEL_ID = "associated_alert"
        const val STATUS_NOTIFICATION_ID = 1
        const val ALERT_NOTIFICATION_ID = 2
    }
}
