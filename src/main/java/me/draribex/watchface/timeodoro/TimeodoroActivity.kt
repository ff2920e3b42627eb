package me.draribex.watchface.timeodoro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.wear.compose.material.MaterialTheme
import kotlinx.coroutines.launch

class TimeodoroActivity : ComponentActivity() {

    private var shouldKeepScreenOn by mutableStateOf(false)

    /**
     * Registered as a property initializer so it runs before the activity is started, which
     * registerForActivityResult requires. The result is ignored either way.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // No additional handling is required.
    }
    /**
     * Lives only in this instance, so each onStart asks at most once; a recreated activity may ask
     * again.
     */
    private var hasRequestedNotificationPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TimerCompletionNotifier.ensureNotificationChannel(applicationContext)
        setContent {
            MaterialTheme {
                TimeodoroScreen(
                    onShortSession = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.startShortSession(applicationContext)
                        }
                    },
                    onFullSession = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.startFullSession(applicationContext)
                        }
                    },
                    onSubtractFiveMinutes = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.subtractFiveMinutes(applicationContext)
                        }
                    },
                    onExtendTimer = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.extendTimer(applicationContext)
                        }
                    },
                    onActiveStateChanged = ::updateScreenOnState
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        TimerCompletionNotifier.onActivityVisibilityChanged(true)
        // While the activity is visible, the completion notification is redundant.
        TimerCompletionNotifier.cancelCompletionNotification(applicationContext)
        // Restores the flag that onStop cleared, using the last state reported by the screen.
        applyScreenOnFlag(shouldKeepScreenOn)
        maybeRequestNotificationPermission()
    }

    override fun onStop() {
        super.onStop()
        TimerCompletionNotifier.onActivityVisibilityChanged(false)
        // Clears only the window flag; shouldKeepScreenOn is kept so onStart can restore it.
        applyScreenOnFlag(false)
    }

    private fun updateScreenOnState(keepScreenOn: Boolean) {
        shouldKeepScreenOn = keepScreenOn
        applyScreenOnFlag(keepScreenOn)
    }

    private fun applyScreenOnFlag(keepScreenOn: Boolean) {
        // A finishing activity always clears the flag, even if the timer is still active.
        if (keepScreenOn && !isFinishing) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun maybeRequestNotificationPermission() {
        if (hasRequestedNotificationPermission) return
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Set before launching, so the prompt is not repeated on later starts, whatever the user
        // answers.
        hasRequestedNotificationPermission = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
