/*
 * Supplies a Wear OS complication that shows a timer's state as short text, long text or a ranged
 * value. On each request it reads the end time and display state from TimeodoroTimerController,
 * turns the state into a short and long text pair, and converts the remaining time into minutes
 * for the gauge. It then asks the controller to sync its scheduled updates to that end time before
 * building the data. Preview data uses fixed resource strings and has no tap action.
 */
package me.draribex.watchface.timeodoro

import android.content.ComponentName
import android.util.Log
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.PlainComplicationText
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import androidx.wear.watchface.complications.datasource.SuspendingComplicationDataSourceService
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

class TimeodoroComplicationDataSourceService :
    SuspendingComplicationDataSourceService() {

    companion object {
        private const val TAG = "TimeodoroCompDataSource"
    }

    override fun onComplicationActivated(
        complicationInstanceId: Int,
        type: ComplicationType
    ) {
        Log.d(TAG, "onComplicationActivated(): $complicationInstanceId")
    }

    override fun getPreviewData(type: ComplicationType): ComplicationData =
        createPreviewData(type)

    override suspend fun onComplicationRequest(
        request: ComplicationRequest
    ): ComplicationData? {
        Log.d(TAG, "onComplicationRequest() id: ${request.complicationInstanceId}")

        // The tap action is built fresh on every request from this service's component and the
        // request's instance id.
        val thisDataSourceComponent = ComponentName(this, javaClass)
        val complicationTapIntent =
            ComplicationTapBroadcastReceiver.getToggleIntent(
                this,
                thisDataSourceComponent,
                request.complicationInstanceId
            )

        // The controller is read on every request, so the complication reflects state at request
        // time rather than any cached value.
        val endsAt = TimeodoroTimerController.currentEndsAt(applicationContext)
        val displayState = TimeodoroTimerController.watchfaceDisplayState(applicationContext)
        val text = watchfaceText(displayState)
        // This value is computed for every type, though only RANGED_VALUE uses it.
        val rangedValue = minutesRemainingForRange(displayState.remainingMillis)
        // This runs before the type check, so it happens even for unsupported types that end up
        // returning null.
        TimeodoroTimerController.syncScheduledUpdates(applicationContext, endsAt)

        // Only the three handled types produce data; any other type returns null.
        return when (request.complicationType) {
            // The short text is shown and the long text serves as the accessibility description.
            ComplicationType.SHORT_TEXT ->
                ShortTextComplicationData.Builder(
                    text = PlainComplicationText.Builder(text.shortText).build(),
                    contentDescription = PlainComplicationText.Builder(text.longText).build()
                )
                    .setTapAction(complicationTapIntent)
                    .build()

            ComplicationType.LONG_TEXT ->
                LongTextComplicationData.Builder(
                    text = PlainComplicationText.Builder(text.longText).build(),
                    contentDescription = PlainComplicationText.Builder(text.longText).build()
                )
                    .setTapAction(complicationTapIntent)
                    .build()

            // The gauge spans 0 to TIMER_RANGE_MAX_MINUTES, and minutesRemainingForRange clamps
            // the value into that span.
            ComplicationType.RANGED_VALUE ->
                RangedValueComplicationData.Builder(
                    value = rangedValue,
                    min = 0f,
                    max = ComplicationTapBroadcastReceiver.TIMER_RANGE_MAX_MINUTES,
                    contentDescription = PlainComplicationText.Builder(text.longText).build()
                )
                    .setText(PlainComplicationText.Builder(text.shortText).build())
                    .setTapAction(complicationTapIntent)
                    .build()

            else -> {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "Unexpected complication type ${request.complicationType}")
                }
                null
            }
        }
    }

    override fun onComplicationDeactivated(complicationInstanceId: Int) {
        Log.d(TAG, "onComplicationDeactivated(): $complicationInstanceId")
    }

    /**
     * Unknown types fall back to short text, so a preview is always returned. A null tap action
     * keeps previews from toggling anything.
     */
    private fun createPreviewData(type: ComplicationType): ComplicationData {
        val shortText = getString(R.string.timer_preview_short)
        val longText = getString(R.string.timer_preview_long)
        return when (type) {
            ComplicationType.SHORT_TEXT ->
                ShortTextComplicationData.Builder(
                    text = PlainComplicationText.Builder(shortText).build(),
                    contentDescription = PlainComplicationText.Builder(longText).build()
                ).setTapAction(null).build()

            ComplicationType.LONG_TEXT ->
                LongTextComplicationData.Builder(
                    text = PlainComplicationText.Builder(longText).build(),
                    contentDescription = PlainComplicationText.Builder(longText).build()
                ).setTapAction(null).build()

            // The preview gauge shows a fixed value of 5 minutes.
            ComplicationType.RANGED_VALUE ->
                RangedValueComplicationData.Builder(
                    value = 5f,
                    min = 0f,
                    max = ComplicationTapBroadcastReceiver.TIMER_RANGE_MAX_MINUTES,
                    contentDescription = PlainComplicationText.Builder(longText).build()
                ).setText(PlainComplicationText.Builder(shortText).build())
                    .setTapAction(null)
                    .build()

            else ->
                ShortTextComplicationData.Builder(
                    text = PlainComplicationText.Builder(shortText).build(),
                    contentDescription = PlainComplicationText.Builder(longText).build()
                ).setTapAction(null).build()
        }
    }

    /**
     * The branches set a priority: plus-twenty pending, then confirmation pending, then a running
     * countdown, then the daily session count, then the idle prompt. For example, a pending
     * confirmation with 3 minutes left shows the confirm text, not the countdown.
     */
    private fun watchfaceText(
        displayState: TimeodoroTimerController.WatchfaceDisplayState
    ): WatchfaceText {
        return if (displayState.isPlusTwentyPending) {
            WatchfaceText(
                shortText = getString(R.string.timer_plus_twenty_short),
                longText = getString(R.string.timer_plus_twenty_long)
            )
        } else if (displayState.isConfirmationPending) {
            WatchfaceText(
                shortText = getString(R.string.timer_confirm_short),
                longText = getString(R.string.timer_confirm_long)
            )
        } else if (displayState.remainingMillis > 0L) {
            WatchfaceText(
                shortText = formatTimerText(displayState.remainingMillis),
                longText = formatLongTimerText(displayState.remainingMillis)
            )
        } else if (displayState.dailyLongSessionCount > 0) {
            // The count string is built once and used both as the short text and inside the long
            // text.
            val tomatoCount = formatTomatoCount(displayState.dailyLongSessionCount)
            WatchfaceText(
                shortText = tomatoCount,
                longText = getString(R.string.timer_tomato_progress_long, tomatoCount)
            )
        } else {
            WatchfaceText(
                shortText = getString(R.string.timer_idle_prompt_short),
                longText = getString(R.string.timer_idle_prompt_long)
            )
        }
    }

    /**
     * Both branches round up. For 500 ms, ceil(0.5) gives 1 second. For 59,001 ms, the time is
     * still under a minute, so it shows 60 seconds. For 61,000 ms, ceil(1.017) gives 2 minutes.
     * max(1L, …) keeps zero or negative input from showing 0 seconds.
     */
    private fun formatTimerText(remainingMillis: Long): String {
        return if (remainingMillis < 60_000L) {
            getString(
                R.string.timer_seconds_format,
                max(1L, ceil(remainingMillis / 1000.0).toLong())
            )
        } else {
            getString(R.string.timer_minutes_format, ceil(remainingMillis / 60_000.0).toInt())
        }
    }

    /**
     * The total is rounded up to whole seconds and then split. For example, 90,500 ms becomes 91
     * s, which is 1 minute and 31 seconds.
     */
    private fun formatLongTimerText(remainingMillis: Long): String {
        val totalSeconds = ceil(remainingMillis / 1000.0).toLong()
        val minutes = totalSeconds / 60
        val seconds = totalSeconds % 60
        return getString(R.string.timer_remaining_format, minutes, seconds)
    }

    private fun formatTomatoCount(count: Int): String {
        // Counts up to four repeat a fixed symbol once per session. Larger counts switch to a
        // numeric resource format. A count of 0 would give an empty string, but the caller only
        // passes positive counts.
        return if (count <= 4) {
            "\uD83C\uDF45".repeat(count)
        } else {
            getString(R.string.timer_tomato_compact_format, count)
        }
    }

    /**
     * Fractional minutes are kept, so 150,000 ms gives 2.5f. Negative input becomes 0, and
     * anything above the range maximum is capped at it.
     */
    private fun minutesRemainingForRange(remainingMillis: Long): Float {
        return min(ComplicationTapBroadcastReceiver.TIMER_RANGE_MAX_MINUTES, max(0f, remainingMillis / 60_000f))
    }

    /**
     * The short text is used for SHORT_TEXT and for the ranged text. The long text is used for
     * LONG_TEXT and for every content description.
     */
    private data class WatchfaceText(
        val shortText: String,
        val longText: String
    )
}
