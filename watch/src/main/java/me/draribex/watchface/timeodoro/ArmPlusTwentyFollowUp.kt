/*
 * Starts a five-second plus-twenty follow-up window, mirroring armConfirmation: the deadline goes
 * to the caller's LongRef and to preferences, and the confirmation deadline is zeroed.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY

internal fun armPlusTwentyFollowUp(
    preferences: MutablePreferences,
    expiresAt: Ref.LongRef,
) {
    // The LongRef lets the caller read the deadline back, e.g. now 1000 gives 6000.
    expiresAt.element = System.currentTimeMillis() + 5000L
    // Clear the pending confirmation so only the follow-up window is active.
    preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
    preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] =
        expiresAt.element
}
