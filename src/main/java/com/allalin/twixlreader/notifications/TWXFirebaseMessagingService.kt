/*
 * Receives Firebase push messages and turns each one that has a title into a system notification,
 * and re-registers the device token whenever Firebase issues a new one. onMessageReceived builds a
 * Notification from the data payload, makes sure the channel exists, picks a big-picture or
 * big-text style, and attaches a PendingIntent that opens TWXProjectActivity with the project id
 * and link. It then posts the notification under a random id. Any exception is logged and that
 * message is dropped.
 */
package com.allalin.twixlreader.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.retrofit.calls.RegisterCalls
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.activities.TWXProjectActivity

import java.util.Random

class TWXFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * From Android 8.0 the channel is created on every call; the system keeps an existing
     * channel's importance rather than raising it to the value passed here.
     */
    private fun getManager(importance:Int): NotificationManager {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance))
        }
        return manager
    }

    override fun onMessageReceived(message: RemoteMessage) {
        TWXLogger.info("Handling Firebase notification: " + message.data.toString())
        val notification = Notification(message)
        val title = notification.title
        // Messages without an alert key get an empty title from Notification and are ignored
        // without being shown.
        if (TextUtils.isEmpty(title)) {
            return
        }
        val description = notification.description
        val attachmentURL = notification.attachmentURL
        val linkURL = notification.linkURL
        try {
            // High-priority FCM messages map to high importance, and all others map to default.
            val manager = getManager(if (message.priority == RemoteMessage.PRIORITY_HIGH) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_DEFAULT)
            val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(title)
            // The app name is the body text, and the description is shown as subtext.
            builder.setContentText(getString(R.string.app_name))
            builder.setSubText(description)
            builder.setAutoCancel(true)
            // An attachment takes precedence over the long-text style; if the download or decode
            // fails, the error is logged and the notification is still posted without an image.
            if (!TextUtils.isEmpty(attachmentURL)) {
                try {
                    val bitmap = notification.getAttachment(applicationContext)
                    val style = NotificationCompat.BigPictureStyle()
                    style.bigPicture(bitmap)
                    style.bigLargeIcon(null)
                    builder.setLargeIcon(bitmap)
                    builder.setStyle(style)
                } catch (e: Exception) {
                    TWXLogger.error(e)
                }

            } else if (description!!.length > 150) {
                val style = NotificationCompat.BigTextStyle()
                style.bigText(description)
                builder.setStyle(style)
                builder.setSubText("")
            }
            val intent = Intent(this, TWXProjectActivity::class.java)
            intent.putExtra("project-id", TWXReaderSettings.applicationId())
            intent.putExtra("notification-link", linkURL)
            // Every notification uses request code 15, and FLAG_CANCEL_CURRENT replaces the
            // earlier PendingIntent so the newest extras are delivered.
            val pendingIntent = PendingIntent.getActivity(this, 15, intent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            builder.setContentIntent(pendingIntent)
            // A random id keeps successive notifications from replacing one another.
            manager.notify(rnd.nextInt(), builder.build())
        } catch (e: Exception) {
            TWXLogger.error(e)
        }

    }

    override fun onNewToken(token: String) {
        TWXLogger.info("Registering Firebase token")
        // This is the same registration TWXFirebaseKit performs at startup, triggered here
        // whenever Firebase rotates the token.
        RegisterCalls.register(applicationContext, TWXReaderSettings.applicationId(), token, TWXRetroCallback())
    }

    companion object {
        private const val CHANNEL_ID = "notification"
        private const val CHANNEL_NAME = "Notifications"

        private val rnd = Random()
    }

}
