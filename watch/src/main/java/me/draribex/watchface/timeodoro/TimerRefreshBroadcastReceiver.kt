/*
 * Handles the refresh alarm by asking the complication data source named in the intent extra to
 * update all its complications; an intent without that extra is ignored.
 */
package me.draribex.watchface.timeodoro

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.wear.watchface.complications.datasource.ComplicationDataSourceUpdateRequester

class TimerRefreshBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val dataSourceComponent =
            intent.getParcelableExtra(
                TimerRefreshScheduler.EXTRA_DATA_SOURCE_COMPONENT,
                ComponentName::class.java
            )
                ?: return
        ComplicationDataSourceUpdateRequester.create(context, dataSourceComponent)
            .requestUpdateAll()
    }
}
