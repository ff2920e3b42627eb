/*
 * Closes out a finished session only if the stored end still equals the end the caller scheduled
 * for, so a changed or cleared timer is left alone. It updates a per-day count of long sessions
 * keyed by epoch day. It then zeroes the timer, the duration and both windows, and signals
 * completion through didComplete.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import me.draribex.watchface.timeodoro.data.DAILY_LONG_SESSION_COUNT_PREF_KEY
import me.draribex.watchface.timeodoro.data.DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_SESSION_DURATION_MILLIS_PREF_KEY

internal fun finalizeCompletedSession(
    preferences: MutablePreferences,
    scheduledEndsAt: Long,
    currentEpochDay: Long,
    didComplete: Ref.BooleanRef,
) {
    val currentEndsAt = preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
    // A mismatch means the stored end was changed or cleared after scheduling, and didComplete
    // keeps whatever value the caller gave it.
    if (currentEndsAt != scheduledEndsAt || currentEndsAt <= 0L) {
        return
    }

    val sessionDurationMillis = preferences[TIMER_SESSION_DURATION_MILLIS_PREF_KEY] ?: 0L
    val savedEpochDay = preferences[DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY]
    // The saved count applies only on the same epoch day, so a new day starts from 0: saved day
    // 100 with current day 101 gives 0.
    var dailyLongSessionCount = if (savedEpochDay == currentEpochDay) {
        preferences[DAILY_LONG_SESSION_COUNT_PREF_KEY] ?: 0
    } else {
        0
    }
    // Sessions of at least 25 minutes count as long sessions.
    if (sessionDurationMillis >= TimeodoroTimerController.FULL_SESSION_MILLIS) {
        dailyLongSessionCount += 1
        preferences[DAILY_LONG_SESSION_COUNT_PREF_KEY] = dailyLongSessionCount
        preferences[DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY] = currentEpochDay
    } else if (savedEpochDay != currentEpochDay) {
        preferences[DAILY_LONG_SESSION_COUNT_PREF_KEY] = 0
        preferences[DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY] = currentEpochDay
    }

    preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = 0L
    preferences[TIMER_SESSION_DURATION_MILLIS_PREF_KEY] = 0L
    preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
    preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
    didComplete.element = true
}
