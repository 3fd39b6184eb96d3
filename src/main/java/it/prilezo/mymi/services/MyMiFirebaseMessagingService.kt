/*
 * Turns a push message about an associated device into a saved position update, a persistent alert
 * notification and an AlarmEvent on the default EventBus. When the push token changes, it stores
 * the new token, then syncs or saves.
 */
package it.prilezo.mymi.services

import app.image.NotificationHelper
import app.events.AlarmEvent
import app.repo.UserStore
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.prilezo.mymi.R
import org.greenrobot.eventbus.EventBus

class MyMiFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        val data = remoteMessage.data
        // A missing deviceId throws here, and a non-numeric one throws in toInt. An unknown device
        // ends handling silently.
        val deviceId = data["deviceId"]!!
        val device = UserStore.findAssociatedDevice(deviceId.toInt()) ?: return

        val latData = data["lat"]
        // The literal text "null" counts as absent.
        val lat = if (latData == "null") null else latData

        val lngData = data["lng"]
        val lng = if (lngData == "null") null else lngData

        val localityProbably = data["locality"].let {
            if (it == "null" || it == "undefined")
                null
            else
                it
        }

        // Both coordinates are needed to update the position and time. Otherwise the old values
        // stay, but the store is still saved.
        if (lat != null && lng != null) {
            device.apply {
                dateTime = System.currentTimeMillis()
                this.lat = lat.toDouble()
                this.lng = lng.toDouble()
                locality = localityProbably
            }
        }

        UserStore.save()

        // Only 'f' selects the female wording.
        val notificationTextId = when (device.sex) {
            'f' -> R.string.child_left_on_board_associated_notification_female
            else -> R.string.child_left_on_board_associated_notification_male
        }

        val deviceName = device.name ?: getString(R.string.your_child)
        var notificationText = getString(notificationTextId, deviceName)
        // With a locality, the text becomes the base sentence, a space, the at_locality phrase,
        // then "!".
        localityProbably?.let { notificationText += " ${getString(R.string.at_locality, it)}" }
        notificationText += "!"

        val notificationHelper = NotificationHelper(this)
        notificationHelper.createNotification(
                persistent = true,
                title = getString(R.string.verify_all_good),
                text = notificationText,
                isChildBase = false)

        EventBus.getDefault().post(AlarmEvent(device, 6))
    }

    override fun onNewToken(token: String) {

        UserStore.user.android_token = token
        // Only a user with an email is synced; otherwise the token is saved locally.
        if (UserStore.user.email != null) {
            UserStore.sync(null)
        } else UserStore.save()
    }
}
