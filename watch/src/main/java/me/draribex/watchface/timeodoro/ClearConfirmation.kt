/*
 * Cancels a pending confirmation window by zeroing its deadline, leaving the plus-twenty deadline
 * and the timer untouched.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences
import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY

internal fun clearConfirmation(
    preferences: MutablePreferences,
) {
    preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
}
