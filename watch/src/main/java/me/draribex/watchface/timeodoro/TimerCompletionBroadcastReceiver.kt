/*
 * Handles the broadcast sent when a timer should end. It reads the expected end time from the
 * intent, keeps the broadcast open with goAsync and the CPU awake with a partial wake lock, and
 * finalizes the session on an IO coroutine. Only a successful finalize leads to resyncing
 * scheduled updates, alerting by notification or vibration, and requesting a complication update.
 * The wake lock and pending result are released in a finally block whatever the outcome.
 */
package me.draribex.watchface.timeodoro

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.VibratorManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TimerCompletionBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val sessionEndsAt =
            intent.getLongExtra(
                TimerRefreshScheduler.EXTRA_TIMER_ENDS_AT_EPOCH_MILLIS,
                0L,
            )
        // A missing or non-positive extra means there is no session to finish, so no work is
        // started.
        if (sessionEndsAt <= 0L) {
            return
        }
        // goAsync lets the coroutine outlive onReceive, and finish must be called once the work
        // ends.
        val pendingResult = goAsync()
        val appContext = context.applicationContext
        val wakeLock = acquireCompletionWakeLock(appContext)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val didFinalize =
                    TimeodoroTimerController.finalizeCompletedSession(
                        appContext,
                        sessionEndsAt,
                    )
                if (didFinalize) {
                    TimeodoroTimerController.syncScheduledUpdates(
                        appContext,
                        0L,
                    )
                    // When the activity is visible, the receiver vibrates directly and removes any
                    // stale notification. Otherwise it prefers a notification and falls back to
                    // vibration when notification permission is not granted.
                    if (TimerCompletionNotifier.isActivityVisible()) {
                        TimerCompletionNotifier.cancelCompletionNotification(appContext)
                        triggerCompletionVibration(appContext)
                    } else if (TimerCompletionNotifier.canPostNotifications(appContext)) {
                        TimerCompletionNotifier.notifyCompletion(appContext)
                    } else {
                        triggerCompletionVibration(appContext)
                    }
                    TimeodoroTimerController.requestComplicationUpdate(appContext)
                }
            } finally {
                wakeLock?.let {
                    // The lock may already have timed out after WAKE_LOCK_TIMEOUT_MILLIS, and
                    // releasing a lock that is no longer held would throw.
                    if (it.isHeld) {
                        it.release()
                    }
                }
                pendingResult.finish()
            }
        }
    }

    private fun acquireCompletionWakeLock(context: Context): PowerManager.WakeLock? {
        val powerManager =
            context.getSystemService(PowerManager::class.java) ?: return null
        val wakeLock =
            powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                WAKE_LOCK_TAG,
            )
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MILLIS)
        return wakeLock
    }

    companion object {
        private const val WAKE_LOCK_TAG = "timeodoro:completion"
        private const val WAKE_LOCK_TIMEOUT_MILLIS = 10_000L
        private const val MORSE_UNIT_MILLIS = 300L
        /**
         * Waveform timings in milliseconds that alternate off and on, starting with a zero off
         * period so vibration begins at once. Each later entry is one or three MORSE_UNIT_MILLIS.
         * The notification channel and the notification reuse this pattern.
         */
        internal val COMPLETION_VIBRATION_PATTERN =
            longArrayOf(
                0L,
                3 * MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
                3 * MORSE_UNIT_MILLIS,
                3 * MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
                3 * MORSE_UNIT_MILLIS,
                3 * MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
                MORSE_UNIT_MILLIS,
            )

        fun triggerCompletionVibration(context: Context) {
            // A repeat index of -1 plays the pattern once.
            val effect = VibrationEffect.createWaveform(COMPLETION_VIBRATION_PATTERN, -1)
            val vibratorManager =
                context.getSystemService(VibratorManager::class.java) ?: return
            vibratorManager.defaultVibrator.vibrate(effect)
        }
    }
}
