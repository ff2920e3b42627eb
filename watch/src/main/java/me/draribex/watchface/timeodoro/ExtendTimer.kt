/*
 * Adds time to the timer: a running timer is extended from its current end, while a stopped or
 * expired one starts over from now. The new end goes to the caller's LongRef and to preferences,
 * and both pending windows are cleared.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_SESSION_DURATION_MILLIS_PREF_KEY

internal fun extendTimer(
    preferences: MutablePreferences,
    newEndsAt: Ref.LongRef,
    extensionMillis: Long,
) {
    val now = System.currentTimeMillis()
    val currentEndsAt = preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
    val timerWasRunning = currentEndsAt > now
    // Example: with now 1000, a stored end of 600 gives base 1000, and a stored end of 5000 gives
    // base 5000.
    val baseEndsAt = maxOf(now, currentEndsAt)
    newEndsAt.element = baseEndsAt + extensionMillis
    preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = newEndsAt.element
    // A running session's duration grows by the extension; otherwise it resets to the extension
    // alone.
    preferences[TIMER_SESSION_DURATION_MILLIS_PREF_KEY] = if (timerWasRunning) {
        (preferences[TIMER_SESSION_DURATION_MILLIS_PREF_KEY] ?: 0L) + extensionMillis
    } else {
        extensionMillis
    }
    preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
    preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
}
