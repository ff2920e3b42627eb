/*
 * Shortens a running timer by TIMER_EXTENSION_MILLIS inside a caller-supplied preferences edit,
 * takes the same amount off the stored session duration, and reports the new end time through
 * newEndsAtRef. As when starting a timer, both the confirmation and plus-twenty expiry times are
 * zeroed.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref
import kotlin.math.max

import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_SESSION_DURATION_MILLIS_PREF_KEY

internal fun subtractFiveMinutesEdit(preferences: MutablePreferences, newEndsAtRef: Ref.LongRef) {
    val now = System.currentTimeMillis()
    val currentEndsAt = preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
    // Clamped at zero so an end time that has already passed, or is missing, counts as no time
    // left.
    val remainingMillis = max(0L, currentEndsAt - now)
    val reducedRemaining = max(0L, remainingMillis - ComplicationTapBroadcastReceiver.TIMER_EXTENSION_MILLIS)
    // When no time would remain, the end is stored as 0 rather than now, which is the same value
    // read when the key is absent.
    newEndsAtRef.element =
        if (reducedRemaining > 0L) now + reducedRemaining else 0L
    preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = newEndsAtRef.element

    val currentSessionDuration =
        preferences[TIMER_SESSION_DURATION_MILLIS_PREF_KEY] ?: 0L
    preferences[TIMER_SESSION_DURATION_MILLIS_PREF_KEY] =
        max(0L, currentSessionDuration - ComplicationTapBroadcastReceiver.TIMER_EXTENSION_MILLIS)
    preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
    preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
}
