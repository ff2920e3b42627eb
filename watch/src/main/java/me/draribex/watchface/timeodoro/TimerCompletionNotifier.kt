/*
 * Posts and cancels the single high-priority timer-completion notification and tracks whether the
 * app's activity is visible. The completion receiver uses that flag to choose between notifying
 * and vibrating. notifyCompletion first makes sure the channel exists and then checks notification
 * permission. It then builds a notification that opens the activity when tapped and posts it under
 * a fixed id, the same id that cancelCompletionNotification removes.
 */
package me.draribex.watchface.timeodoro

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object TimerCompletionNotifier {
    private const val CHANNEL_ID = "timeodoro_completion"
    private const val NOTIFICATION_ID = 1004

    /**
     * Volatile because the visibility setter and the receiver's IO coroutine may reach this field
     * from different threads.
     */
    @Volatile
    private var activityVisible: Boolean = false

    fun onActivityVisibilityChanged(isVisible: Boolean) {
        activityVisible = isVisible
    }

    fun isActivityVisible(): Boolean = activityVisible

    fun ensureNotificationChannel(context: Context) {
        val notificationManager = context.getSystemService(NotificationManager::class.java)
            ?: return
        // An existing channel is left as it is. On Android a channel's importance and vibration
        // are fixed once it is created, so changes here take effect only when the channel is first
        // created.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.timer_completion_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.timer_completion_notification_channel_description)
                enableVibration(true)
                vibrationPattern = TimerCompletionBroadcastReceiver.COMPLETION_VIBRATION_PATTERN
            }
        notificationManager.createNotificationChannel(channel)
    }

    fun canPostNotifications(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    fun notifyCompletion(context: Context) {
        ensureNotificationChannel(context)
        // Checked again here because this public method can be called without the receiver's
        // earlier check; without permission nothing is posted.
        if (!canPostNotifications(context)) {
            return
        }
        val openAppIntent =
            Intent(context, TimeodoroActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        // FLAG_IMMUTABLE is required on newer Android versions, and FLAG_UPDATE_CURRENT replaces
        // the extras of any existing pending intent with request code 0.
        val contentIntent =
            PendingIntent.getActivity(
                context,
                0,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Priority and vibration set on the builder matter only where notification channels do not
        // exist; with channels, the channel's settings govern.
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.timer_completion_notification_title))
                .setContentText(context.getString(R.string.timer_completion_notification_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setVibrate(TimerCompletionBroadcastReceiver.COMPLETION_VIBRATION_PATTERN)
                .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancelCompletionNotification(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
