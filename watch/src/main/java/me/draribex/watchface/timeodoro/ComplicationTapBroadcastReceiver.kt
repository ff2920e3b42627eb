/*
 * Turns taps on a complication into steps on TimeodoroTimerController and builds the PendingIntent
 * that delivers those taps. getToggleIntent puts the data source component and complication id
 * into an explicit broadcast. onReceive drops any intent missing either value, then uses goAsync
 * so the controller calls can run on the main dispatcher after onReceive returns. Each tap runs
 * exactly one step, and which step runs depends on what the controller reports as pending.
 */
package me.draribex.watchface.timeodoro

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Handles taps on Timeodoro complications.
 *
 * **First tap**: [TimeodoroTimerController.armConfirmation].
 *
 * **While a +5 confirmation is pending**: the next tap runs
 * [TimeodoroTimerController.confirmPlusFiveAndArmFollowUp].
 *
 * **While the +20 follow-up is pending**: the next tap runs
 * [TimeodoroTimerController.applyPlusTwentyFollowUp].
 */
class ComplicationTapBroadcastReceiver : BroadcastReceiver() {

    /**
     * SupervisorJob keeps a failure in one tap's coroutine from cancelling the scope for later
     * taps.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onReceive(context: Context, intent: Intent) {
        val extras = intent.extras ?: return
        // The value is thrown away; only whether the component is present matters.
        intent.parcelableExtra<ComponentName>(
            EXTRA_DATA_SOURCE_COMPONENT,
        ) ?: return

        // containsKey is used because an Int extra has no null value to test.
        if (!extras.containsKey(EXTRA_COMPLICATION_ID)) return

        // The broadcast stays open until finish is called, and the finally block calls it even if
        // a controller call throws.
        val pendingResult = goAsync()
        scope.launch {
            try {
                val appCtx = context.applicationContext
                when {
                    // The follow-up check comes first, so if both states are reported pending, the
                    // +20 step runs.
                    TimeodoroTimerController.isPlusTwentyPending(appCtx) ->
                        TimeodoroTimerController.applyPlusTwentyFollowUp(appCtx)
                    TimeodoroTimerController.isConfirmationPending(appCtx) ->
                        TimeodoroTimerController.confirmPlusFiveAndArmFollowUp(appCtx)
                    else -> TimeodoroTimerController.armConfirmation(appCtx)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        /**
         * 5 minutes becomes 5 × 60 × 1,000 = 300,000 ms.
         */
        private const val TIMER_EXTENSION_MINUTES = 5L
        /** Timer extension step in milliseconds. */
        const val TIMER_EXTENSION_MILLIS: Long = TIMER_EXTENSION_MINUTES * 60L * 1_000L

        /** Upper bound of the timer range in minutes. */
        const val TIMER_RANGE_MAX_MINUTES: Float = 60f

        private const val EXTRA_COMPLICATION_ID =
            "com.example.android.wearable.complicationsdatasource.action.COMPLICATION_ID"
        private const val EXTRA_DATA_SOURCE_COMPONENT =
            "com.example.android.wearable.complicationsdatasource.action.DATA_SOURCE_COMPONENT"

        fun getToggleIntent(
            context: Context,
            dataSource: ComponentName,
            complicationId: Int,
        ): PendingIntent {
            val intent = Intent(context, ComplicationTapBroadcastReceiver::class.java)
            intent.putExtra(EXTRA_DATA_SOURCE_COMPONENT, dataSource)
            intent.putExtra(EXTRA_COMPLICATION_ID, complicationId)
            // Using complicationId as the request code gives each complication its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras on an existing one with the
            // same code.
            return PendingIntent.getBroadcast(
                context,
                complicationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        }
    }
}
