package me.draribex.watchface.timeodoro.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Receives the completion alarm that CompanionTimerScheduler sets. */
class CompanionTimerCompletionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive while the coroutine runs; finally always releases it.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            try {
                CompanionTimerNotifier.notifyCompletion(appContext)
                CompanionTimerController.clearTimer(appContext)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
