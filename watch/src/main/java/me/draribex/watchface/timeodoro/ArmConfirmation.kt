/*
 * Starts a confirmation window that lasts five seconds, writing its deadline both to the caller's
 * LongRef and to the preferences being edited.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.MutablePreferences
import kotlin.jvm.internal.Ref
import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY

internal fun armConfirmation(
    preferences: MutablePreferences,
    expiresAt: Ref.LongRef,
) {
    expiresAt.element = System.currentTimeMillis() + 5000L
    preferences[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] =
        expiresAt.element
    // Zeroing the plus-twenty deadline keeps the two windows from being open at once.
    preferences[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = 0L
}
