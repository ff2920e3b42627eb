/*
 * Keeps the phone-side timer's end time and session length in a DataStore, schedules a completion
 * alarm through CompanionTimerScheduler, and mirrors the end time to a paired watch as a Wear data
 * item. Start, extend and subtract each change the stored end time inside one DataStore edit, then
 * reschedule the alarm, then push the new end time to the watch. syncFromWatch goes the other way,
 * reading the watch's data item and adopting its end time only while it is still in the future. An
 * end time of 0 means no timer is set.
 */
package me.draribex.watchface.timeodoro.companion

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

object CompanionTimerController {
    private const val TIMER_API_PATH = "/timeodoro/timer"
    private const val KEY_ENDS_AT = "endsAt"
    private const val KEY_UPDATED_AT = "updatedAt"
    private const val SHORT_SESSION_MILLIS = 5 * 60 * 1000L
    private const val FULL_SESSION_MILLIS = 25 * 60 * 1000L
    private const val EXTENSION_MILLIS = 5 * 60 * 1000L

    /**
     * Emits the stored end time in epoch millis each time the store changes, with 0 when none has
     * been stored.
     */
    fun timerEndsAtFlow(context: Context): Flow<Long> {
        return context.companionTimerDataStore.data.map { prefs ->
            prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] ?: 0L
        }
    }

    suspend fun currentEndsAt(context: Context): Long {
        return timerEndsAtFlow(context).first()
    }

    /**
     * Clamps at zero so an expired or unset timer reads as no time left; endsAt 1000 with now 1500
     * gives 0 rather than -500.
     */
    fun remainingMillis(endsAt: Long, now: Long = System.currentTimeMillis()): Long {
        return maxOf(0L, endsAt - now)
    }

    suspend fun syncFromWatch(context: Context) {
        withContext(Dispatchers.IO) {
            // Any failure while listing nodes counts as having none, so sync does nothing when no
            // watch is reachable.
            val connectedNodes = runCatching { Tasks.await(Wearable.getNodeClient(context).connectedNodes) }
                .getOrDefault(emptyList())
            if (connectedNodes.isEmpty()) return@withContext

            val dataItems = runCatching {
                // A wear URI with an empty host matches this path on every node.
                Tasks.await(Wearable.getDataClient(context).getDataItems(Uri.parse("wear://$TIMER_API_PATH")))
            }.getOrNull() ?: return@withContext
            try {
                // singleOrNull gives null for zero or several items, so a value is taken only when
                // exactly one exists; a missing key reads as 0, which the future check below
                // rejects.
                val remoteEndsAt = dataItems.singleOrNull()
                    ?.let { DataMapItem.fromDataItem(it).dataMap.getLong(KEY_ENDS_AT, 0L) }
                    ?: return@withContext

                // Only adopt the watch's timer while it is still running
                if (remoteEndsAt > System.currentTimeMillis()) {
                    context.companionTimerDataStore.edit { prefs ->
                        prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] = remoteEndsAt
                    }
                    CompanionTimerScheduler.scheduleCompletionAlarm(context, remoteEndsAt)
                }
            } finally {
                // Releasing in finally frees the buffer on every exit, including the early return
                // above.
                dataItems.release()
            }
        }
    }

    suspend fun startShortSession(context: Context): Long {
        val endsAt = startTimer(context, SHORT_SESSION_MILLIS)
        pushToWatch(context, endsAt)
        return endsAt
    }

    suspend fun startFullSession(context: Context): Long {
        val endsAt = startTimer(context, FULL_SESSION_MILLIS)
        pushToWatch(context, endsAt)
        return endsAt
    }

    suspend fun extendTimer(context: Context): Long {
        // Assigned inside the edit block so the value returned, scheduled and pushed is the one
        // actually written.
        var endsAt = 0L
        context.companionTimerDataStore.edit { prefs ->
            val now = System.currentTimeMillis()
            val currentEndsAt = prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] ?: 0L
            // Extends from whichever is later, so an expired timer restarts from now: ended at
            // 9:00 with now 9:10 gives 9:15, while ending at 9:20 gives 9:25.
            endsAt = maxOf(now, currentEndsAt) + EXTENSION_MILLIS
            prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] = endsAt
            val sessionDurationMillis = prefs[COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY] ?: 0L
            prefs[COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY] = sessionDurationMillis + EXTENSION_MILLIS
        }
        CompanionTimerScheduler.scheduleCompletionAlarm(context, endsAt)
        pushToWatch(context, endsAt)
        return endsAt
    }

    suspend fun subtractFiveMinutes(context: Context): Long {
        var endsAt = 0L
        var stateChanged = false
        context.companionTimerDataStore.edit { prefs ->
            val now = System.currentTimeMillis()
            val currentEndsAt = prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] ?: 0L
            // Seven minutes left becomes two; exactly five left stays put, since subtracting would
            // end the timer.
            val remainingMillis = maxOf(0L, currentEndsAt - now)
            // Leave the timer untouched when five minutes or less remain
            if (remainingMillis <= EXTENSION_MILLIS) {
                endsAt = currentEndsAt
                return@edit
            }
            endsAt = currentEndsAt - EXTENSION_MILLIS
            prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] = endsAt
            val sessionDurationMillis = prefs[COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY] ?: 0L
            prefs[COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY] = maxOf(0L, sessionDurationMillis - EXTENSION_MILLIS)
            stateChanged = true
        }
        // The alarm is rescheduled even when nothing changed, but the watch is told only about a
        // real change.
        CompanionTimerScheduler.scheduleCompletionAlarm(context, endsAt)
        if (stateChanged) {
            pushToWatch(context, endsAt)
        }
        return endsAt
    }

    suspend fun clearTimer(context: Context) {
        context.companionTimerDataStore.edit { prefs ->
            prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] = 0L
            prefs[COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY] = 0L
        }
        CompanionTimerScheduler.cancelCompletionAlarm(context)
        // 0 tells the watch that the timer was cleared.
        pushToWatch(context, 0L)
    }

    /**
     * Failures are captured in the Result, which callers ignore, so a failed push leaves the local
     * change in place.
     */
    private suspend fun pushToWatch(context: Context, endsAt: Long): Result<DataItem> {
        return withContext(Dispatchers.IO) {
            runCatching {
                val dataMapRequest = PutDataMapRequest.create(TIMER_API_PATH)
                dataMapRequest.dataMap.putLong(KEY_ENDS_AT, endsAt)
                // A fresh timestamp makes each payload differ, so repeated identical end times,
                // such as two clears both sending 0, still register as a data change.
                dataMapRequest.dataMap.putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                val request = dataMapRequest.asPutDataRequest().setUrgent()
                Tasks.await(Wearable.getDataClient(context).putDataItem(request))
            }
        }
    }

    /**
     * Resets the stored session length to this duration, dropping earlier extensions; pushing to
     * the watch is left to the callers.
     */
    private suspend fun startTimer(context: Context, durationMillis: Long): Long {
        var endsAt = 0L
        context.companionTimerDataStore.edit { prefs ->
            endsAt = System.currentTimeMillis() + durationMillis
            prefs[COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY] = endsAt
            prefs[COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY] = durationMillis
        }
        CompanionTimerScheduler.scheduleCompletionAlarm(context, endsAt)
        return endsAt
    }
}
