/*
 * Pushes the timer end time and a publish timestamp to the Wearable Data Layer as an urgent data
 * item, blocking until the put completes. Any failure is logged rather than thrown.
 */
package me.draribex.watchface.timeodoro

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

internal fun publishTimerState(context: Context, endsAt: Long) {
    runCatching {
        val request = PutDataMapRequest.create(TimerWearableListenerService.TIMER_PATH).apply {
            dataMap.putLong(TimerWearableListenerService.KEY_ENDS_AT, endsAt)
            dataMap.putLong(TimerWearableListenerService.KEY_UPDATED_AT, System.currentTimeMillis())
        }
            .asPutDataRequest()
            .setUrgent()

        // Tasks.await blocks the calling thread and throws on the main thread, so this must run
        // off the main thread.
        Tasks.await(Wearable.getDataClient(context).putDataItem(request))
        Log.d("TimeodoroTimerCtrl", "Published timer state to DataAPI: endsAt=$endsAt")
    }.onFailure {
        Log.w("TimeodoroTimerCtrl", "Failed to publish timer state to DataAPI", it)
    }
}
