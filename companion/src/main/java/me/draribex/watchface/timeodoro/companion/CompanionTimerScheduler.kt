/*
 * Sets and cancels one wake-up alarm that delivers a broadcast to CompanionTimerCompletionReceiver
 * at the timer's end time. Both paths build the same PendingIntent from a fixed request code.
 * Scheduling again therefore overwrites the earlier alarm, and cancelling reaches whichever alarm
 * is set. An end time at or before now becomes a cancel.
 */
package me.draribex.watchface.timeodoro.companion

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object CompanionTimerScheduler {
    private const val COMPLETION_REQUEST_CODE = 2001

    fun scheduleCompletionAlarm(context: Context, endsAtEpochMillis: Long) {
        // An end not in the future has nothing left to announce, so any pending alarm is dropped.
        if (endsAtEpochMillis <= System.currentTimeMillis()) {
            cancelCompletionAlarm(context)
            return
        }

        // With no AlarmManager, the call returns without scheduling anything and without
        // cancelling an older alarm.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = completionPendingIntent(context)

        // Without exact-alarm permission, the inexact call is used, so the broadcast can arrive
        // some time after endsAtEpochMillis.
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
        val pendingIntent = completionPendingIntent(context)
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent too invalidates it, so a later schedule call gets a fresh
        // one.
        pendingIntent.cancel()
    }

    private fun completionPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, CompanionTimerCompletionReceiver::class.java)
        // One request code, so a rescheduled alarm replaces the earlier one.
        return PendingIntent.getBroadcast(
            context,
            COMPLETION_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
