package me.draribex.watchface.timeodoro.companion

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.draribex.watchface.timeodoro.companion.ui.theme.StoicTimeWatchfaceTheme

class TimerActivity : ComponentActivity() {

    private var hasRequestedNotificationPermission = false
    private var shouldKeepScreenOn by mutableStateOf(false)
    /**
     * Registered as a field initializer because a launcher must be registered before the activity
     * reaches STARTED. The result is ignored: a denial only means no timer notifications are
     * shown.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CompanionTimerNotifier.ensureNotificationChannel(this)
        setContent {
            StoicTimeWatchfaceTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    TimerScreen(
                        modifier = Modifier.padding(innerPadding),
                        onStartShortTimer = {
                            lifecycleScope.launch {
                                CompanionTimerController.startShortSession(applicationContext)
                            }
                        },
                        onStartLongTimer = {
                            lifecycleScope.launch {
                                CompanionTimerController.startFullSession(applicationContext)
                            }
                        },
                        onSubtractFiveMinutes = {
                            lifecycleScope.launch {
                                CompanionTimerController.subtractFiveMinutes(applicationContext)
                            }
                        },
                        onAddFiveMinutes = {
                            lifecycleScope.launch {
                                CompanionTimerController.extendTimer(applicationContext)
                            }
                        },
                        onKeepScreenOnChanged = ::updateScreenOnState
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Restores the user's choice after onStop cleared the window flag. shouldKeepScreenOn
        // itself is kept across stop.
        applyScreenOnFlag(shouldKeepScreenOn)
        maybeRequestNotificationPermission()
        // Re-syncs on every return to the foreground, off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            CompanionTimerController.syncFromWatch(applicationContext)
        }
    }

    override fun onStop() {
        super.onStop()
        // Only the window flag is cleared here, while the preference stays, so a stopped activity
        // never holds the screen on.
        applyScreenOnFlag(keepScreenOn = false)
    }

    private fun updateScreenOnState(keepScreenOn: Boolean) {
        shouldKeepScreenOn = keepScreenOn
        applyScreenOnFlag(keepScreenOn)
    }

    private fun applyScreenOnFlag(keepScreenOn: Boolean) {
        // A finishing activity never re-adds the flag.
        if (keepScreenOn && !isFinishing) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, there is
        // nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Asked at most once per activity instance, so a denial is not re-prompted on every
        // onStart. The flag is not saved, so a recreated activity may ask again.
        if (hasRequestedNotificationPermission) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        hasRequestedNotificationPermission = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
