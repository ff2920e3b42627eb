/*
 * Sets and cancels three wake-up alarms for the timer on AlarmManager: a refresh at most one
 * minute ahead, a completion alarm at the end time and a confirmation-expiry alarm. Each schedule
 * and cancel pair builds its PendingIntent through one private helper with a fixed request code,
 * so cancel resolves the same PendingIntent that schedule registered. A target time that is not in
 * the future cancels that alarm instead of setting it. Exact alarms are used when permitted;
 * otherwise inexact ones are used, and these may fire late.
 */
package me.draribex.watchface.timeodoro

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object TimerRefreshScheduler {
    /**
     * Longest wait before the next refresh alarm while the timer is still running.
     */
    private const val REFRESH_INTERVAL_MILLIS = 60_000L
    /**
     * Each alarm kind has its own request code, so its PendingIntent can be found again to cancel
     * it or to be replaced by a later schedule call.
     */
    private const val REFRESH_REQUEST_CODE = 1001
    private const val COMPLETION_REQUEST_CODE = 1002
    private const val CONFIRMATION_REQUEST_CODE = 1003
    const val EXTRA_DATA_SOURCE_COMPONENT = "me.draribex.watchface.timeodoro.action.DATA_SOURCE_COMPONENT"
    const val EXTRA_TIMER_ENDS_AT_EPOCH_MILLIS = "me.draribex.watchface.timeodoro.action.TIMER_ENDS_AT_EPOCH_MILLIS"

    fun scheduleNextUpdate(context: Context, endsAtEpochMillis: Long) {
        val now = System.currentTimeMillis()
        if (endsAtEpochMillis <= now) {
            cancelScheduledUpdate(context)
            return
        }

        // Fires at whichever comes first. With now = 1,000,000 and end = 1,030,000 the alarm is
        // set for 1,030,000; with end = 5,000,000 it is set for 1,060,000.
        val triggerAtMillis = minOf(now + REFRESH_INTERVAL_MILLIS, endsAtEpochMillis)
        // If no AlarmManager service is available, nothing is scheduled and no error is raised.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = refreshPendingIntent(context)

        // Without permission for exact alarms the fallback lets the system defer delivery, so the
        // refresh may arrive later than triggerAtMillis.
        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        } else {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        }
    }

    fun cancelScheduledUpdate(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = refreshPendingIntent(context)
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent as well drops the token, so the next schedule call creates
        // a fresh one instead of reusing a cancelled one.
        pendingIntent.cancel()
    }

    fun scheduleCompletionAlarm(context: Context, endsAtEpochMillis: Long) {
        if (endsAtEpochMillis <= System.currentTimeMillis()) {
            cancelCompletionAlarm(context)
            return
        }

        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // The end time goes into the intent extra. Because the same PendingIntent is reused with
        // FLAG_UPDATE_CURRENT, a new call replaces any pending completion alarm, so only one
        // exists at a time.
        val pendingIntent = completionPendingIntent(context, endsAtEpochMillis)

        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                endsAtEpochMillis,
                pendingIntent
            )
        } else {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                endsAtEpochMillis,
                pendingIntent
            )
        }
    }

    fun cancelCompletionAlarm(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // The 0L extra does not affect matching, because PendingIntent lookup ignores extras; this
        // resolves the same completion PendingIntent that the schedule call created.
        val pendingIntent = completionPendingIntent(context, 0L)
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    fun scheduleConfirmationExpiry(context: Context, expiresAtEpochMillis: Long) {
        if (expiresAtEpochMillis <= System.currentTimeMillis()) {
            cancelConfirmationExpiry(context)
            return
        }

        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = confirmationPendingIntent(context)

        if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                expiresAtEpochMillis,
                pendingIntent
            )
        } else {
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                expiresAtEpochMillis,
                pendingIntent
            )
        }
    }

    fun cancelConfirmationExpiry(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = confirmationPendingIntent(context)
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private fun refreshPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TimerRefreshBroadcastReceiver::class.java).apply {
            // The target component travels in the extra because the refresh receiver returns
            // without updating when the extra is absent.
            putExtra(
                EXTRA_DATA_SOURCE_COMPONENT,
                TimeodoroTimerController.timerDataSourceComponent(context)
            )
        }
        // FLAG_IMMUTABLE stops the alarm sender from altering the intent, and FLAG_UPDATE_CURRENT
        // refreshes the extras on every call.
        return PendingIntent.getBroadcast(
            context,
            REFRESH_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun completionPendingIntent(context: Context, endsAtEpochMillis: Long): PendingIntent {
        val intent = Intent(context, TimerCompletionBroadcastReceiver::class.java).apply {
            putExtra(EXTRA_TIMER_ENDS_AT_EPOCH_MILLIS, endsAtEpochMillis)
        }
        return PendingIntent.getBroadcast(
            context,
            COMPLETION_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun confirmationPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, TimerConfirmationExpiryBroadcastReceiver::class.java).apply {
            putExtra(
                EXTRA_DATA_SOURCE_COMPONENT,
                TimeodoroTimerController.timerDataSourceComponent(context)
            )
        }
        return PendingIntent.getBroadcast(
            context,
            CONFIRMATION_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
