/*
 * Mirrors timer updates from a paired device, received over the Wearable data layer, into the
 * watch's local preferences. Each changed data item at the timer path yields an end time. A
 * background coroutine drops end times already in the past and stores the rest, with zero meaning
 * no timer. Only after the store write does it ask the timer controller to resync scheduled
 * updates and refresh the complication.
 */
package me.draribex.watchface.timeodoro

import android.util.Log
import androidx.datastore.preferences.core.edit
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.dataStore

class TimerWearableListenerService : WearableListenerService() {

    /**
     * SupervisorJob keeps one failed edit from cancelling the scope for later events, and IO suits
     * DataStore's disk writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onDataChanged(dataEvents: DataEventBuffer) {
        for (event in dataEvents) {
            if (event.type == DataEvent.TYPE_CHANGED && event.dataItem.uri.path == TIMER_PATH) {
                // The values are read before launching, while the event buffer is still valid
                // inside this callback.
                val dataMap = DataMapItem.fromDataItem(event.dataItem).dataMap
                // A missing key defaults to 0, which is handled as a clear.
                val endsAt = dataMap.getLong(KEY_ENDS_AT, 0L)

                scope.launch {
                    val now = System.currentTimeMillis()
                    // A timer that has already expired is not applied.
                    if (endsAt > 0L && endsAt <= now) {
                        Log.d(TAG, "Received stale timer (endsAt=$endsAt <= now=$now), ignoring")
                        return@launch
                    }

                    // Any value of zero or below clears the timer. For example, an end time of -1
                    // stores 0, while one five minutes ahead is stored as-is.
                    if (endsAt <= 0L) {
                        applicationContext.dataStore.edit { prefs ->
                            prefs[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = 0L
                        }
                        TimeodoroTimerController.syncScheduledUpdates(applicationContext, 0L)
                        TimeodoroTimerController.requestComplicationUpdate(applicationContext)
                        Log.d(TAG, "Timer cleared by companion")
                    } else {
                        applicationContext.dataStore.edit { prefs ->
                            prefs[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = endsAt
                        }
                        TimeodoroTimerController.syncScheduledUpdates(applicationContext, endsAt)
                        TimeodoroTimerController.requestComplicationUpdate(applicationContext)
                        Log.d(TAG, "Applied timer from companion: endsAt=$endsAt")
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "TimerWearableListener"
        const val TIMER_PATH = "/timeodoro/timer"
        const val KEY_ENDS_AT = "endsAt"
        const val KEY_UPDATED_AT = "updatedAt"
    }
}
