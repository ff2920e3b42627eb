/*
 * Creates the completion channel when it is missing and posts one high-priority, alarm-category
 * notification that opens TimerActivity when tapped. notifyCompletion calls
 * ensureNotificationChannel itself, so callers such as the completion receiver need not create the
 * channel first. TimerActivity also creates it in onCreate. Without the POST_NOTIFICATIONS grant
 * nothing is posted and no error is raised.
 */
package me.draribex.watchface.timeodoro.companion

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

/** Posts the single completion notification of the phone's timer. */
object CompanionTimerNotifier {
    private const val CHANNEL_ID = "timeodoro_completion"
    private const val NOTIFICATION_ID = 1004

    fun ensureNotificationChannel(context: Context) {
        // With no NotificationManager, this returns without creating a channel.
        val notificationManager = context.getSystemService(NotificationManager::class.java)
            ?: return
        // An existing channel is left as is.
        if (notificationManager.getNotificationChannel(CHANNEL_ID) != null) {
            return
        }
        // Android fixes a channel's importance once it exists, and the check above skips existing
        // channels, so a new importance here reaches only fresh installs.
        val channel =
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.timer_completion_notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = context.getString(R.string.timer_completion_notification_channel_description)
            }
        notificationManager.createNotificationChannel(channel)
    }

    fun notifyCompletion(context: Context) {
        ensureNotificationChannel(context)
        // A denial returns quietly, so the receiver still goes on to clear the timer.
        if (
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val openAppIntent =
            Intent(context, TimerActivity::class.java).apply {
                // NEW_TASK is needed because the context can be the application context from the
                // receiver rather than an activity. SINGLE_TOP reuses an instance already on top
                // instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent. Android 12 and later
        // requires a mutability flag.
        val contentIntent =
            PendingIntent.getActivity(
                context,
                0,
                openAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // setPriority matters only before Android 8, where channels do not exist.
        val notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(context.getString(R.string.timer_completion_notification_title))
                .setContentText(context.getString(R.string.timer_completion_notification_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build()
        // The fixed ID means a new completion replaces the previous one.
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
