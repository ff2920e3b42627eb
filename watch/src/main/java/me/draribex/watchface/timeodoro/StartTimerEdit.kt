/*
 * Starts a new timer session inside a caller-supplied preferences edit. It sets the end time to
 * now plus the given duration, stores that duration as the session length, and zeroes the
 * confirmation and plus-twenty expiry times. The computed end time also goes into newEndsAtRef so
 * the caller can read it after the edit.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences

import kotlin.jvm.internal.Ref

import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_SESSION_DURATION_MILLIS_PREF_KEY

internal fun startTimerEdit(
    preferences: MutablePreferences,
    newEndsAtRef: Ref.LongRef,
    durationMillis: Long,
) {
    newEndsAtRef.element = System.currentTimeMillis() + durationMillis
    preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = newEndsAtRef.element
    preferences[TIMER_SESSION_DURATION_MILLIS_PREF_KEY] = durationMillis
    preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
    preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
}
