/*
 * Declares one Preferences DataStore on Context, named "companion_timer", and two long keys for
 * the timer's end time in epoch milliseconds and its session length in milliseconds.
 */
package me.draribex.watchface.timeodoro.companion

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The preferencesDataStore delegate gives one shared store per process for this name.
 */
val Context.companionTimerDataStore: DataStore<Preferences> by preferencesDataStore(name = "companion_timer")
val COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY = longPreferencesKey("timer_ends_at_epoch_millis")
val COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY = longPreferencesKey("timer_session_duration_millis")
