/*
 * Runs a phone-side countdown for a timer whose end time lives in CompanionTimerController, and
 * keeps the screen awake only while time remains. TimerActivity sets up the notification channel,
 * builds the Compose UI and turns each button press into a controller call on lifecycleScope. On
 * every start it asks the controller to sync from the watch on the IO dispatcher. TimerScreen
 * reads the end time from a flow, ticks once per second to derive the remaining time, and reports
 * whether that time is positive through onScreenOnChanged. The activity stores that report and
 * applies or clears the window's keep-screen-on flag.
 */
package me.draribex.watchface.timeodoro.companion

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import me.draribex.watchface.timeodoro.companion.ui.theme.StoicTimeWatchfaceTheme

class TimerActivity : ComponentActivity() {

    /**
     * Set once the permission dialog has been launched, so each activity instance asks at most
     * once, even if the user denies it; it is not saved across recreation.
     */
    private var hasRequestedNotificationPermission = false
    /**
     * Last keep-awake request from the screen, held so that onStart can put the flag back after
     * onStop has cleared it.
     */
    private var shouldKeepScreenOn by mutableStateOf(false)
    /**
     * The launcher must be registered while the activity is being constructed, before it starts;
     * the grant result is ignored.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* no-op */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The channel is ensured before any UI or timer action, so later notifications have a
        // channel to post to.
        CompanionTimerNotifier.ensureNotificationChannel(this)
        setContent {
            StoicTimeWatchfaceTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    TimerScreen(
                        modifier = Modifier.padding(innerPadding),
                        onStartShortSession = {
                            lifecycleScope.launch {
                                // Each action runs on lifecycleScope, so it is cancelled if the
                                // activity is destroyed; it receives the application context, not
                                // the activity.
                                CompanionTimerController.startShortSession(applicationContext)
                            }
                        },
                        onStartFullSession = {
                            lifecycleScope.launch {
                                CompanionTimerController.startFullSession(applicationContext)
                            }
                        },
                        onSubtractTime = {
                            lifecycleScope.launch {
                                CompanionTimerController.subtractFiveMinutes(applicationContext)
                            }
                        },
                        onAddTime = {
                            lifecycleScope.launch {
                                CompanionTimerController.extendTimer(applicationContext)
                            }
                        },
                        onScreenOnChanged = ::updateScreenOnState
                    )
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Reapplies the stored request, because onStop always clears the flag while the activity
        // is hidden.
        applyScreenOnFlag(shouldKeepScreenOn)
        maybeRequestNotificationPermission()
        // Pulls the timer state from the watch each time the activity becomes visible; the work
        // runs on the IO dispatcher rather than the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            CompanionTimerController.syncFromWatch(applicationContext)
        }
    }

    override fun onStop() {
        super.onStop()
        applyScreenOnFlag(keepScreenOn = false)
    }

    private fun updateScreenOnState(keepScreenOn: Boolean) {
        shouldKeepScreenOn = keepScreenOn
        applyScreenOnFlag(keepScreenOn)
    }

    private fun applyScreenOnFlag(keepScreenOn: Boolean) {
        // A finishing activity never gets the flag, even if the timer is still running.
        if (keepScreenOn && !isFinishing) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (hasRequestedNotificationPermission) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        // The flag is set before launching, so a later onStart does not open the dialog again.
        hasRequestedNotificationPermission = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

/**
 * Timer screen showing the remaining countdown with controls for starting a session
 * or adjusting the running timer.
 *
 * @param modifier Modifier applied to the screen root.
 * @param onStartShortSession Starts a short session.
 * @param onStartFullSession Starts a full session.
 * @param onSubtractTime Subtracts time from the active timer.
 * @param onAddTime Adds time to the active timer.
 * @param onScreenOnChanged Receives whether the timer is currently active.
 */
@Composable
fun TimerScreen(
    modifier: Modifier = Modifier,
    onStartShortSession: () -> Unit,
    onStartFullSession: () -> Unit,
    onSubtractTime: () -> Unit,
    onAddTime: () -> Unit,
    onScreenOnChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    // Holds 0 until the controller flow emits; collectLatest drops an old emission still being
    // handled when a newer end time arrives.
    val timerEndsAtMillis by produceState(initialValue = 0L, context) {
        CompanionTimerController
            .timerEndsAtFlow(context)
            .collectLatest { endsAtMillis -> value = endsAtMillis }
    }
    // Keyed on the end time, so a new end time restarts this loop and samples the clock at once
    // instead of waiting up to a second.
    val nowMillis by produceState(
        initialValue = System.currentTimeMillis(),
        key1 = timerEndsAtMillis,
    ) {
        // Refresh the current time once per second so the countdown updates.
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000L)
        }
    }
    val remainingMillis = CompanionTimerController.remainingMillis(timerEndsAtMillis, nowMillis)
    // The screen stays awake and the adjust buttons show only while some time remains.
    val shouldKeepScreenOn = remainingMillis > 0L
    // Lets the effect below call the newest callback without restarting when the lambda changes.
    val latestScreenOnChanged by rememberUpdatedState(onScreenOnChanged)

    // Runs on first composition and again only when the boolean flips, not on every tick.
    LaunchedEffect(shouldKeepScreenOn) {
        latestScreenOnChanged(shouldKeepScreenOn)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = formatCountdown(remainingMillis),
            modifier = Modifier.padding(bottom = 40.dp),
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 64.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An active timer shows subtract and add buttons; otherwise the two session-start
            // buttons are shown.
            if (shouldKeepScreenOn) {
                Button(onClick = onSubtractTime) {
                    Icon(
                        imageVector = Icons.Filled.Remove,
                        contentDescription = "Subtract time",
                    )
                }
                Button(onClick = onAddTime) {
                    Icon(
                        imageVector = Icons.Filled.Add,
                        contentDescription = "Add time",
                    )
                }
            } else {
                Button(onClick = onStartShortSession) {
                    Text(text = "5 min")
                }
                Button(onClick = onStartFullSession) {
                    Text(text = "25 min")
                }
            }
        }
    }
}

/**
 * Formats a countdown duration as minutes and seconds.
 *
 * @param remainingMillis Remaining timer duration in milliseconds.
 * @return A countdown string in `MM:SS` format, clamped to `00:00`.
 */
private fun formatCountdown(remainingMillis: Long): String {
    // Zero, negative or expired durations all show as 00:00.
    if (remainingMillis <= 0L) {
        return "00:00"
    }
    // Rounds up so a partial second still shows, e.g. 61_001 ms becomes 62 s and shows 01:02, and
    // 500 ms shows 00:01; minutes are not capped, so 6_000 s shows 100:00.
    val totalSeconds = ceil(remainingMillis / 1_000.0).toLong()
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return "%02d:%02d".format(minutes, seconds)
}
