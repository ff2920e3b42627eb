/*
 * Turns a preferences flow into a flow of the stored timer end time, emitting 0 when none is
 * stored. Each upstream emission produces one value, repeats included, with no deduplication.
 */
package me.draribex.watchface.timeodoro

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY

internal class TimerEndsAtFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        upstream.collect { preferences ->
            val endAt = preferences[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] ?: 0L
            collector.emit(endAt)
        }
    }
}
