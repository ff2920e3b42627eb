package me.draribex.watchface.timeodoro

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.Text
import kotlin.math.ceil
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest

@Composable
fun TimeodoroScreen(
    onStartShortSession: () -> Unit,
    onStartFullSession: () -> Unit,
    onSubtractTime: () -> Unit,
    onAddTime: () -> Unit,
    onScreenOnChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current.applicationContext
    val endsAtEpochMillis by produceState(initialValue = 0L, context) {
        TimeodoroTimerController.timerEndsAtFlow(context).collectLatest { value = it }
    }
    // Ticks once a second; restarted whenever the end time changes.
    val nowEpochMillis by produceState(initialValue = System.currentTimeMillis(), endsAtEpochMillis) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    val remainingMillis = TimeodoroTimerController.remainingMillis(endsAtEpochMillis, nowEpochMillis)
    val isRunning = remainingMillis > 0L
    // Lets the effect below call the newest callback without restarting when only the lambda
    // changes.
    val latestScreenOnChanged = rememberUpdatedState(onScreenOnChanged)

    // Keyed on the running state, so it fires on first composition and on each start or stop, not
    // on every tick.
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
            // While running, the buttons adjust the current session; otherwise they start a new
            // one.
            if (isRunning) {
                Button(onClick = onSubtractTime) { Text("-10m") }
                Button(onClick = onAddTime) { Text("+10m") }
            } else {
                Button(onClick = onStartShortSession) { Text("10m") }
                Button(onClick = onStartFullSession) { Text("1h") }
            }
        }
    }
}

private fun formatActivityCountdown(remainingMillis: Long): String {
    // Zero or negative remaining time, including an end time already passed, shows as 00:00.
    if (remainingMillis <= 0L) {
        return "00:00"
    }

    // Rounds up, so a final partial second still shows 00:01 instead of 00:00. For example, 61_500
    // ms becomes 62 s and shows "01:02". Minutes are not capped, so a full hour shows "60:00".
    val totalSeconds = ceil(remainingMillis / 1_000.0).toLong()
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60

    return String.format("%02d:%02d", minutes, seconds)
}
