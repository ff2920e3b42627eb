/*
 * Declares one Preferences DataStore on Context and the typed keys stored in it: epoch-millisecond
 * deadlines, a session length in milliseconds, an epoch-day value and an integer count.
 */
package me.draribex.watchface.timeodoro.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate gives one shared DataStore per process for this file name, so all access should go
 * through it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "timeodoro_timer")
val TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY = longPreferencesKey("timer_ends_at_epoch_millis")
val TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY = longPreferencesKey("timer_confirmation_expires_at_epoch_millis")
val TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY = longPreferencesKey("timer_plus_twenty_expires_at_epoch_millis")
val TIMER_SESSION_DURATION_MILLIS_PREF_KEY = longPreferencesKey("timer_session_duration_millis")
val DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY = longPreferencesKey("daily_long_session_epoch_day")
/**
 * Unlike the other keys, this one holds an Int.
 */
val DAILY_LONG_SESSION_COUNT_PREF_KEY = intPreferencesKey("daily_long_session_count")
