/*
 * Runs when the confirmation-expiry alarm fires. On a background IO coroutine it asks
 * TimeodoroTimerController to expire the confirmation if needed, then requests a complication
 * refresh. The refresh targets the component carried in the intent extra, or uses the controller's
 * own update request when that extra is missing.
 */
package me.draribex.watchface.timeodoro

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TimerConfirmationExpiryBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns so the coroutine can complete
        // its work; the finally block below ends the broadcast even if that work throws.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        val dataSourceComponent =
            intent.getParcelableExtra(
                TimerRefreshScheduler.EXTRA_DATA_SOURCE_COMPONENT,
                ComponentName::class.java
            )
        CoroutineScope(Dispatchers.IO).launch {
            try {
                TimeodoroTimerController.expireConfirmationIfNeeded(appContext)
                if (dataSourceComponent != null) {
                    ComplicationDataSourceUpdateRequester.create(appContext, dataSourceComponent)
                        .requestUpdateAll()
                } else {
                    TimeodoroTimerController.requestComplicationUpdate(appContext)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }
}
