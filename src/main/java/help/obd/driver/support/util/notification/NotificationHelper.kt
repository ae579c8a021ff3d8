/*
 * Builds ongoing notifications: a status or error notice that can carry open and stop actions, and
 * a firmware-update notice. Every notice starts from getDefaultNotificationBuilder, which on
 * Android O and later registers the channel first, so callers need no separate setup call. The
 * open action launches MainActivity. The stop action sends CommunicationService an intent carrying
 * the cancel extra.
 */
package help.obd.driver.support.util.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import help.obd.driver.support.R
import help.obd.driver.support.service.CommunicationService
import help.obd.driver.support.ui.MainActivity

object NotificationHelper {

    private const val NOTIFICATION_CHANNEL_ID = "communication_channel"
    private const val NOTIFICATION_CHANNEL_NAME = "Communication status"

    fun generateDefaultNotification(
        context: Context,
        title: String,
        message: String,
        isError: Boolean = false,
        showActions: Boolean
    ): Notification {
        // Open the MainActivity
        val pendingIntentFlag = if (VERSION.SDK_INT >= VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val openAppPendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), pendingIntentFlag
        )

        // Send an intent to the CommunicationService to cancel the communication
        val pendingIntentUpdateFlag =
            if (VERSION.SDK_INT >= VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        val intent = Intent(context, CommunicationService::class.java)
        // The service reads this extra to tell a cancel from the notification apart from a normal
        // start.
        intent.putExtra(CommunicationService.EXTRA_CANCEL_COMMUNICATION_FROM_NOTIFICATION, true)
        val stopServicePendingIntent =
            PendingIntent.getService(context, 0, intent, pendingIntentUpdateFlag)

        // isError selects both the error icon and the error colour, so the two always change
        // together.
        val builder = getDefaultNotificationBuilder(context)
            .setContentTitle(title)
            .setContentText(message)
            .setSmallIcon(if (isError) R.drawable.ic_obd_support_error else R.drawable.ic_obd_support)
            .setOngoing(true)
            .setColor(ContextCompat.getColor(context, if (isError) R.color.error_color else R.color.accent))


        if (!showActions) {
            builder.addAction(0, context.getString(R.string.notification_action_open), openAppPendingIntent)
                .addAction(0, context.getString(R.string.notification_action_stop), stopServicePendingIntent)
        }

        return builder.build()
    }

    /**
     * Takes its title from resources and forwards appInForeground as the showActions argument.
     */
    fun generateDefaultErrorNotification(context: Context, message: String, appInForeground: Boolean): Notification {
        val title: String = context.getString(R.string.notification_title_error)
        return generateDefaultNotification(context, title, message, true, appInForeground)
    }

    /**
     * Runs on every notification build. The system keeps an existing channel with the same ID, so
     * repeated creation does not reset the user's channel settings.
     */
    private fun getDefaultNotificationBuilder(context: Context): NotificationCompat.Builder {
        val notificationChannel: NotificationChannel
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager?.createNotificationChannel(notificationChannel)
        }
        // DEFAULT_ALL asks for sound, vibration and lights on versions without channels.
        // VISIBILITY_PUBLIC shows the full content on the lock screen.
        return NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID).setDefaults(Notification.DEFAULT_ALL).setVisibility(Notification.VISIBILITY_PUBLIC)

    }

    /**
     * BigTextStyle lets long firmware messages expand past one line. The title is fixed text, not
     * a resource.
     */
    fun generateFirmwareNotification(context: Context, message: String): Notification {
        return getDefaultNotificationBuilder(context)
            .setContentTitle("Firmware update")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setColor(ContextCompat.getColor(context, R.color.firmware_tint))
            .build()
    }
}
