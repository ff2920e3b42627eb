/*
 * Cancels a pending plus-twenty follow-up window by zeroing its deadline, leaving the confirmation
 * deadline and the timer untouched.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY

internal fun clearPlusTwentyFollowUp(
    preferences: MutablePreferences,
) {
    preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
}
