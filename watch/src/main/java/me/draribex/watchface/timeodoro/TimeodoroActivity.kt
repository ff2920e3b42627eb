/*
 * Shows the watch's countdown and forwards button presses to TimeodoroTimerController. The screen
 * reads the stored end time as a flow and recomputes the remaining time once a second. It offers
 * two start buttons while idle and subtract/add buttons while running. The running state flows
 * back to the activity, which holds the keep-screen-on flag only while the timer runs and the
 * activity is visible. onStart and onStop report visibility to TimerCompletionNotifier; onStart
 * also clears any completion notification and asks for notification permission at most once per
 * activity instance.
 */
package me.draribex.watchface.timeodoro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TimeodoroActivity : ComponentActivity() {

    /**
     * Compose state that keeps the last running state reported by the screen, so onStart can
     * reapply the flag that onStop cleared.
     */
    private var shouldKeepScreenOn by mutableStateOf(false)

    /**
     * Registered as a field initialiser, which runs before the activity reaches STARTED, as
     * registerForActivityResult requires; the grant result is ignored.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // No additional handling is required.
    }
    /**
     * Not saved in the instance state, so a recreated activity may ask again.
     */
    private var hasRequestedNotificationPermission = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TimerCompletionNotifier.ensureNotificationChannel(applicationContext)
        setContent {
            MaterialTheme {
                TimeodoroScreen(
                    onStartShortSession = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.startShortSession(applicationContext)
                        }
                    },
                    onStartFullSession = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.startFullSession(applicationContext)
                        }
                    },
                    onSubtractTime = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.subtractFiveMinutes(applicationContext)
                        }
                    },
                    onAddTime = {
                        lifecycleScope.launch {
                            TimeodoroTimerController.extendTimer(applicationContext)
                        }
                    },
                    onScreenOnChanged = ::updateScreenOnState
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        TimerCompletionNotifier.onActivityVisibilityChanged(true)
        TimerCompletionNotifier.cancelCompletionNotification(applicationContext)
        // Restores the flag from the remembered state, since onStop cleared the window flag but
        // left shouldKeepScreenOn unchanged.
        applyScreenOnFlag(shouldKeepScreenOn)
        maybeRequestNotificationPermission()
    }

    override fun onStop() {
        super.onStop()
        TimerCompletionNotifier.onActivityVisibilityChanged(false)
        applyScreenOnFlag(false)
    }

    private fun updateScreenOnState(keepScreenOn: Boolean) {
        shouldKeepScreenOn = keepScreenOn
        applyScreenOnFlag(keepScreenOn)
    }

    private fun applyScreenOnFlag(keepScreenOn: Boolean) {
        // A finishing activity never gains the flag; it is cleared instead.
        if (keepScreenOn && !isFinishing) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private fun maybeRequestNotificationPermission() {
        // When permission is already granted, the flag stays false, so a later onStart checks
        // again and can ask if the permission has since been revoked.
        if (hasRequestedNotificationPermission) return
        if (
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        hasRequestedNotificationPermission = true
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

@Composable
fun TimeodoroScreen(
    onStartShortSession: () -> Unit,
    onStartFullSession: () -> Unit,
    onSubtractTime: () -> Unit,
    onAddTime: () -> Unit,
    onScreenOnChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    // Until the flow emits, the end time is 0L; collectLatest pushes each stored end time into the
    // state.
    val endsAtEpochMillis by produceState(initialValue = 0L, context) {
        TimeodoroTimerController.timerEndsAtFlow(context).collectLatest { value = it }
    }
    // Ticks once a second; restarted whenever the end time changes.
    val nowEpochMillis by produceState(initialValue = System.currentTimeMillis(), endsAtEpochMillis) {
        // Runs until produceState cancels it, which happens when the end time changes or the
        // screen leaves composition.
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val remainingMillis = TimeodoroTimerController.remainingMillis(endsAtEpochMillis, nowEpochMillis)
    // Derived on every recomposition, so the second tick that brings remainingMillis to 0 switches
    // the buttons and the screen-on state.
    val isRunning = remainingMillis > 0L
    // Lets the effect below call the newest callback without restarting when only the lambda
    // changes.
    val latestScreenOnChanged = rememberUpdatedState(onScreenOnChanged)

    // Runs on first composition and on each change of isRunning; for example, the countdown
    // reaching zero reports false and the activity clears the keep-screen-on flag.
    LaunchedEffect(isRunning) {
        latestScreenOnChanged.value(isRunning)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            text = formatActivityCountdown(remainingMillis),
            modifier = Modifier.padding(bottom = 24.dp),
            color = Color.White,
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The running pair adjusts the current timer; the idle pair starts a new one.
            if (isRunning) {
                Button(onClick = onSubtractTime, content = subtractTimeLabel)
                Button(onClick = onAddTime, content = addTimeLabel)
            } else {
                Button(onClick = onStartShortSession, content = startShortSessionLabel)
                Button(onClick = onStartFullSession, content = startFullSessionLabel)
            }
        }
    }
}

/**
 * Turns remaining milliseconds into zero-padded minutes and seconds, with zero or negative values
 * shown as "00:00".
 */
private fun formatActivityCountdown(remainingMillis: Long): String {
    if (remainingMillis <= 0L) {
        return "00:00"
    }

    // Rounds up, so 61_001 ms gives 62 s and "01:02", and any positive remainder below one second
    // still shows "00:01".
    val totalSeconds = ceil(remainingMillis / 1_000.0).toLong()
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60

    // Minutes are not wrapped into hours: 90 minutes prints as "90:00".
    return String.format("%02d:%02d", minutes, seconds)
}
