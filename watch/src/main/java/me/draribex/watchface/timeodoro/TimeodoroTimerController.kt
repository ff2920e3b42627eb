/*
 * Stores a countdown end time, two pending-window expiry times and a per-day long-session count in
 * DataStore preferences, and offers suspend operations to start, extend, shorten, confirm and
 * finish sessions. startTimer, extendTimer and subtractFiveMinutes run the same sequence: cancel
 * the completion notification, compute the new end inside one DataStore edit, schedule or cancel
 * alarms, cancel the confirmation expiry, refresh complications, then publish the end in the
 * background. An absent key reads as 0, which never counts as pending or running. The confirmation
 * and +20 windows share one expiry alarm in TimerRefreshScheduler.
 */
package me.draribex.watchface.timeodoro

import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import java.time.LocalDate
import java.time.ZoneId
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import me.draribex.watchface.timeodoro.data.DAILY_LONG_SESSION_COUNT_PREF_KEY
import me.draribex.watchface.timeodoro.data.DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.dataStore

object TimeodoroTimerController {
    private const val TAG = "TimeodoroTimerCtrl"

    private const val TIMER_API_PATH = "/timeodoro/timer"
    private const val KEY_ENDS_AT = "endsAt"
    private const val KEY_UPDATED_AT = "updatedAt"
    /**
     * 25 minutes, or 1,500,000 ms. It is internal so other code in the module can compare against
     * a full session.
     */
    internal const val FULL_SESSION_MILLIS = 25 * 60_000L
    /**
     * 20 minutes, or 1,200,000 ms, added only by applyPlusTwentyFollowUp.
     */
    private const val FOLLOW_UP_EXTENSION_MILLIS = 20 * 60_000L

    /**
     * SupervisorJob keeps one failed publish from cancelling later ones. The scope is never
     * cancelled here, so it lives as long as this object.
     */
    private val publishScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A single snapshot for drawing the watch face. Every field is derived from one preferences
     * read in watchfaceDisplayState.
     */
    data class WatchfaceDisplayState(
        val remainingMillis: Long,
        val isPlusTwentyPending: Boolean,
        val isConfirmationPending: Boolean,
        val dailyLongSessionCount: Int,
    )

    /**
     * Emits on every preferences change, not only when the end changes. 0 means no end has been
     * stored.
     */
    fun timerEndsAtFlow(context: Context): Flow<Long> {
        return context.dataStore.data.map { preferences ->
            preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
        }
    }

    suspend fun currentEndsAt(context: Context): Long {
        return timerEndsAtFlow(context).first()
    }

    suspend fun startShortSession(context: Context): Long {
        // 5 minutes, or 300,000 ms.
        return startTimer(context, 5 * 60_000L)
    }

    suspend fun startFullSession(context: Context): Long {
        return startTimer(context, FULL_SESSION_MILLIS)
    }

    /**
     * The end is written inside edit so the read and the write of the stored end happen together.
     * The session starts now and lasts durationMillis, which is stored as its duration.
     */
    private suspend fun startTimer(context: Context, durationMillis: Long): Long {
        // edit's block returns nothing, so the new end is carried out through this reference.
        val newEndsAt = Ref.LongRef()
        TimerCompletionNotifier.cancelCompletionNotification(context)
        context.dataStore.edit { preferences -> startTimerEdit(preferences, newEndsAt, durationMillis) }
        val updatedEndsAt = newEndsAt.element
        // The choice between scheduling and cancelling alarms depends on the end returned from the
        // edit, not on a second read.
        syncScheduledUpdates(context, updatedEndsAt)
        TimerRefreshScheduler.cancelConfirmationExpiry(context)
        requestComplicationUpdate(context)
        publishTimerState(context, updatedEndsAt)
        return updatedEndsAt
    }

    suspend fun extendTimer(
        context: Context,
        extensionMillis: Long = ComplicationTapBroadcastReceiver.TIMER_EXTENSION_MILLIS,
    ): Long {
        // The default extension comes from ComplicationTapBroadcastReceiver. The steps match
        // startTimer.
        val newEndsAt = Ref.LongRef()
        TimerCompletionNotifier.cancelCompletionNotification(context)
        context.dataStore.edit { preferences -> extendTimer(preferences, newEndsAt, extensionMillis) }
        val updatedEndsAt = newEndsAt.element
        syncScheduledUpdates(context, updatedEndsAt)
        TimerRefreshScheduler.cancelConfirmationExpiry(context)
        requestComplicationUpdate(context)
        publishTimerState(context, updatedEndsAt)
        return updatedEndsAt
    }

    suspend fun subtractFiveMinutes(
        context: Context,
    ): Long {
        val newEndsAt = Ref.LongRef()
        TimerCompletionNotifier.cancelCompletionNotification(context)
        // With five minutes or less left the stored end becomes 0, and syncScheduledUpdates
        // cancels the alarms.
        context.dataStore.edit { preferences -> subtractFiveMinutesEdit(preferences, newEndsAt) }
        val updatedEndsAt = newEndsAt.element
        syncScheduledUpdates(context, updatedEndsAt)
        TimerRefreshScheduler.cancelConfirmationExpiry(context)
        requestComplicationUpdate(context)
        publishTimerState(context, updatedEndsAt)
        return updatedEndsAt
    }

    suspend fun isConfirmationPending(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        // Reads once. The comparison is strict, so a window that expires exactly at now is no
        // longer pending.
        val preferences = context.dataStore.data.first()
        return (preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L) > now
    }

    suspend fun isPlusTwentyPending(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): Boolean {
        val preferences = context.dataStore.data.first()
        return (preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L) > now
    }

    suspend fun armConfirmation(
        context: Context,
    ): Long {
        val expiresAt = Ref.LongRef()
        context.dataStore.edit { preferences -> armConfirmation(preferences, expiresAt) }
        val confirmationEndsAt = expiresAt.element
        // The alarm is scheduled after the edit, so it fires for the expiry that was actually
        // stored.
        TimerRefreshScheduler.scheduleConfirmationExpiry(context, confirmationEndsAt)
        requestComplicationUpdate(context)
        return confirmationEndsAt
    }

    suspend fun armPlusTwentyFollowUp(
        context: Context,
    ): Long {
        val expiresAt = Ref.LongRef()
        context.dataStore.edit { preferences -> armPlusTwentyFollowUp(preferences, expiresAt) }
        val followUpEndsAt = expiresAt.element
        // Uses the same expiry alarm as armConfirmation, and clearConfirmation and
        // clearPlusTwentyFollowUp both cancel that alarm.
        TimerRefreshScheduler.scheduleConfirmationExpiry(context, followUpEndsAt)
        requestComplicationUpdate(context)
        return followUpEndsAt
    }

    suspend fun clearConfirmation(context: Context) {
        context.dataStore.edit { preferences -> clearConfirmation(preferences) }
        TimerRefreshScheduler.cancelConfirmationExpiry(context)
    }

    suspend fun clearPlusTwentyFollowUp(context: Context) {
        context.dataStore.edit { preferences -> clearPlusTwentyFollowUp(preferences) }
        TimerRefreshScheduler.cancelConfirmationExpiry(context)
    }

    // Clears whichever pending window has run out; the +20 follow-up takes precedence.
    suspend fun expireConfirmationIfNeeded(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ) {
        val preferences = context.dataStore.data.first()
        val confirmationEndsAt = preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
        val plusTwentyEndsAt = preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
        when {
            // The range 1..now skips the unset value 0. For example, plusTwenty=1000 and now=1000
            // clears it. when stops at the first match, so one call clears at most one window.
            plusTwentyEndsAt in 1..now -> clearPlusTwentyFollowUp(context)
            confirmationEndsAt in 1..now -> clearConfirmation(context)
        }
    }

    suspend fun watchfaceDisplayState(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): WatchfaceDisplayState {
        val preferences = context.dataStore.data.first()
        val timerEndsAt = preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
        val plusTwentyPendingUntil = preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
        val confirmationPendingUntil = preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
        val dailyLongSessionCount = currentDailyLongSessionCount(preferences)
        // remainingMillis clamps at zero, so an end of 0 or one in the past shows 0 remaining.
        return WatchfaceDisplayState(
            remainingMillis = remainingMillis(timerEndsAt, now),
            isPlusTwentyPending = plusTwentyPendingUntil > now,
            isConfirmationPending = confirmationPendingUntil > now,
            dailyLongSessionCount = dailyLongSessionCount,
        )
    }

    suspend fun confirmPlusFiveAndArmFollowUp(context: Context): Long {
        // The order matters. extendTimer cancels the shared expiry alarm, so the +20 follow-up is
        // armed last to keep its alarm scheduled.
        clearConfirmation(context)
        val extendedEndsAt = extendTimer(context, ComplicationTapBroadcastReceiver.TIMER_EXTENSION_MILLIS)
        armPlusTwentyFollowUp(context)
        return extendedEndsAt
    }

    suspend fun applyPlusTwentyFollowUp(context: Context): Long {
        // The follow-up is cleared before extending. extendTimer's own cancelConfirmationExpiry
        // then finds no alarm to keep.
        clearPlusTwentyFollowUp(context)
        return extendTimer(context, FOLLOW_UP_EXTENSION_MILLIS)
    }

    fun syncScheduledUpdates(context: Context, endsAtEpochMillis: Long) {
        // Compared against the wall clock. A stored end of 0 or a past end cancels both the
        // refresh and the completion alarm.
        if (endsAtEpochMillis > System.currentTimeMillis()) {
            TimerRefreshScheduler.scheduleNextUpdate(context, endsAtEpochMillis)
            TimerRefreshScheduler.scheduleCompletionAlarm(context, endsAtEpochMillis)
        } else {
            TimerRefreshScheduler.cancelScheduledUpdate(context)
            TimerRefreshScheduler.cancelCompletionAlarm(context)
        }
    }

    fun requestComplicationUpdate(context: Context) {
        // Asks every complication backed by TimeodoroComplicationDataSourceService to update, not
        // only the one that was tapped.
        val requester = ComplicationDataSourceUpdateRequester.create(context, timerDataSourceComponent(context))
        requester.requestUpdateAll()
    }

    fun timerDataSourceComponent(context: Context) = ComponentName(
        context,
        TimeodoroComplicationDataSourceService::class.java,
    )

    fun remainingMillis(endsAtEpochMillis: Long, now: Long = System.currentTimeMillis()): Long {
        // Example: endsAt=1,500,000 and now=1,200,000 give 300,000. An end at or before now gives
        // 0.
        return (endsAtEpochMillis - now).coerceAtLeast(0L)
    }

    suspend fun finalizeCompletedSession(context: Context, scheduledEndsAt: Long): Boolean {
        val didFinalize = Ref.BooleanRef()
        // The day is computed once before the edit, so the edit block works with a fixed day.
        val epochDay = currentEpochDay()
        // A stale alarm for an end that has since been moved leaves the timer untouched and
        // returns false.
        context.dataStore.edit { preferences ->
            finalizeCompletedSession(preferences, scheduledEndsAt, epochDay, didFinalize)
        }
        // Only a real finalization publishes an end of 0 and drops the confirmation alarm. A stale
        // alarm changes nothing outside the edit.
        if (didFinalize.element) {
            TimerRefreshScheduler.cancelConfirmationExpiry(context)
            publishTimerState(context, 0L)
        }
        return didFinalize.element
    }

    private fun currentDailyLongSessionCount(preferences: Preferences): Int {
        val storedEpochDay = preferences[DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY]
        val currentEpochDay = currentEpochDay()
        // A new day resets the count only on read, and the stored count is left as it is. Example:
        // stored day 19000 and today 19001 give 0.
        return if (storedEpochDay == currentEpochDay) {
            preferences[DAILY_LONG_SESSION_COUNT_PREF_KEY] ?: 0
        } else {
            0
        }
    }

    private fun currentEpochDay(): Long {
        // Uses the device's current zone, so a time-zone change can move the day boundary and
        // reset the count early or late.
        return LocalDate.now(ZoneId.systemDefault()).toEpochDay()
    }

    // Shares the current timer end through the Wearable data layer.
    private fun publishTimerState(context: Context, endsAt: Long) {
        // Fire-and-forget: callers return before the put finishes, and failures are only logged.
        publishScope.launch {
            val dataClient = Wearable.getDataClient(context)
            // setUrgent asks the data layer to deliver the item without the usual batching delay.
            dataClient.putDataItem(
                PutDataMapRequest.create(TIMER_API_PATH).apply {
                    dataMap.putLong(KEY_ENDS_AT, endsAt)
                    // The timestamp changes on every publish, so repeated publishes of the same
                    // endsAt still produce a changed data item.
                    dataMap.putLong(KEY_UPDATED_AT, System.currentTimeMillis())
                }.asPutDataRequest().setUrgent(),
            ).addOnFailureListener { throwable ->
                Log.w(TAG, "Failed to publish timer data", throwable)
            }
        }
    }
}
