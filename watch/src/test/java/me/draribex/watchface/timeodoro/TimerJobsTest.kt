/*
 * Tests the timer's background parts under Robolectric: the complication data source, the
 * three-tap flow sent through the complication's tap PendingIntent, the refresh, expiry and
 * completion alarms, the per-day session count, completion vibration and notification, and timers
 * pushed from the phone over the Wearable data layer. The top-level helpers are internal so the
 * activity test can share them. They block on the app's DataStore with runBlocking and read the
 * shadow AlarmManager, picking out an alarm by the receiver class its PendingIntent targets. Steps
 * that hand work to receivers or services are followed by waitFor, which pumps the main looper
 * between checks.
 */
package me.draribex.watchface.timeodoro

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.os.VibratorManager
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import androidx.wear.watchface.complications.data.ComplicationData
import androidx.wear.watchface.complications.data.ComplicationType
import androidx.wear.watchface.complications.data.LongTextComplicationData
import androidx.wear.watchface.complications.data.RangedValueComplicationData
import androidx.wear.watchface.complications.data.ShortTextComplicationData
import androidx.wear.watchface.complications.datasource.ComplicationRequest
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.PutDataMapRequest
import java.time.Instant
import java.time.LocalDate
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import me.draribex.watchface.timeodoro.data.DAILY_LONG_SESSION_COUNT_PREF_KEY
import me.draribex.watchface.timeodoro.data.DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_SESSION_DURATION_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.dataStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVibrator

/**
 * One minute in milliseconds; session lengths and alarm times are compared in this unit.
 */
internal const val MINUTE = 60_000L
/**
 * This is a getter, not a stored val, so each use reads the application of the test that is
 * currently running.
 */
internal val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * After a clear, every timer key reads as null until something writes it again. Tests use this to
 * tell "never written" (null) apart from "cleared" (0).
 */
internal fun clearStore(): Unit = runBlocking { app.dataStore.edit { it.clear() } }
internal fun editStore(block: (MutablePreferences) -> Unit) = runBlocking { app.dataStore.edit { block(it) } }
/**
 * Takes one snapshot of the store's data flow and looks up the key in it.
 */
internal fun <T> stored(key: Preferences.Key<T>): T? = runBlocking { app.dataStore.data.first()[key] }

/** Idles the main looper until the condition holds, as receivers finish on other threads. */
internal fun waitFor(condition: () -> Boolean) {
    // Polling stops after five seconds of wall time; check then throws IllegalStateException and
    // the test fails.
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        // Idling runs work posted to the main thread, such as broadcast delivery, and the short
        // sleep gives background coroutines time to write the store before the next check.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/**
 * Any difference under three seconds either way passes, which covers the gap between the code
 * reading the clock and the test reading it; null always fails.
 */
internal fun assertNear(expected: Long, actual: Long?) =
    assertTrue("$actual is not near $expected", actual != null && abs(expected - actual) < 3_000)

/**
 * singleOrNull returns null both when no alarm targets the receiver and when more than one does,
 * so a duplicate alarm also reads as absent.
 */
internal fun alarmFor(receiver: Class<*>) = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    .singleOrNull { shadowOf(it.operation).savedIntent.component?.className == receiver.name }

/**
 * The !! throws if no single alarm is scheduled for the receiver.
 */
internal fun fireAlarm(receiver: Class<*>) =
    shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarmFor(receiver)!!)

/**
 * This counts every such broadcast the app has sent during the test, so callers compare it with a
 * count taken before the action under test.
 */
internal fun complicationUpdateRequests() = shadowOf(app).broadcastIntents
    .count { it.action == "android.support.wearable.complications.ACTION_REQUEST_UPDATE_ALL" }

@RunWith(RobolectricTestRunner::class)
class TimerJobsTest {
    /**
     * This is a real service instance that Robolectric creates and starts, not a mock.
     */
    private val service = Robolectric.setupService(TimeodoroComplicationDataSourceService::class.java)

    private fun request(type: ComplicationType): ComplicationData? =
        runBlocking { service.onComplicationRequest(ComplicationRequest(7, type, false)) }

    private fun shortText() = (request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData)
        .text.getTextAt(app.resources, Instant.now()).toString()

    /**
     * Today's epoch day in the default time zone, for comparison with the stored day of the
     * session count.
     */
    private val today = LocalDate.now().toEpochDay()

    @Before
    fun reset() {
        clearStore()
    }

    @Test
    fun complicationGivesEachTypeWithTapActionAndPreview() {
        // With an empty store, each supported type comes back in its idle form, and the ranged
        // value is 0.
        val short = request(ComplicationType.SHORT_TEXT) as ShortTextComplicationData
        val long = request(ComplicationType.LONG_TEXT) as LongTextComplicationData
        val ranged = request(ComplicationType.RANGED_VALUE) as RangedValueComplicationData
        assertEquals("Tap", short.text.getTextAt(app.resources, Instant.now()))
        assertEquals("Tap twice to start 5 minutes", long.text.getTextAt(app.resources, Instant.now()))
        assertEquals(0f, ranged.value)
        listOf(short, long, ranged).forEach { assertNotNull(it.tapAction) }
        // SMALL_IMAGE is not served and gives null.
        assertNull(request(ComplicationType.SMALL_IMAGE))
        // The preview shows a five-minute timer, as the value 5 and the text 5m.
        val preview = service.getPreviewData(ComplicationType.RANGED_VALUE) as RangedValueComplicationData
        assertEquals(5f, preview.value)
        assertEquals("5m", preview.text!!.getTextAt(app.resources, Instant.now()))
    }

    @Test
    fun complicationTextFollowsStateInOrder() {
        // Each edit keeps the earlier keys, so the order of the checks shows priority. A count of
        // 2 for today shows the symbol twice; a count of 5 shows the symbol followed by ×5.
        editStore { it[DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY] = today; it[DAILY_LONG_SESSION_COUNT_PREF_KEY] = 2 }
        assertEquals("\uD83C\uDF45\uD83C\uDF45", shortText())
        editStore { it[DAILY_LONG_SESSION_COUNT_PREF_KEY] = 5 }
        assertEquals("\uD83C\uDF45×5", shortText())
        // Once the stored day is yesterday, the count is ignored and the idle Tap text returns.
        editStore { it[DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY] = today - 1 }
        assertEquals("Tap", shortText())
        // A running timer takes priority over the count. It shows seconds when under a minute is
        // left and minutes otherwise, as 30s and then 90m.
        editStore { it[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = System.currentTimeMillis() + 30_000 }
        assertEquals("30s", shortText())
        editStore { it[TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY] = System.currentTimeMillis() + 90 * MINUTE }
        assertEquals("90m", shortText())
        // With 90 minutes left, the ranged value reads 60, not 90.
        assertEquals(60f, (request(ComplicationType.RANGED_VALUE) as RangedValueComplicationData).value)
        // A pending confirmation takes priority over the running timer, and the plus-twenty window
        // then takes priority over both.
        editStore { it[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = System.currentTimeMillis() + 5_000 }
        assertEquals("+5?", shortText())
        editStore { it[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = System.currentTimeMillis() + 5_000 }
        assertEquals("+20?", shortText())
    }

    @Test
    fun threeTapsInsideTheirWindowsAddTwentyFiveMinutes() {
        // The same tap PendingIntent is sent three times. Each send is handled asynchronously,
        // which is why every step waits before asserting.
        val tap = request(ComplicationType.SHORT_TEXT)!!.tapAction!!
        tap.send()
        waitFor { alarmFor(TimerConfirmationExpiryBroadcastReceiver::class.java) != null }
        // The first tap only opens a confirmation window about five seconds long, with its own
        // expiry alarm; no timer is started, so the end key stays null.
        assertNear(System.currentTimeMillis() + 5_000, stored(TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY))
        assertNull(stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
        tap.send()
        // A second tap inside the window starts a five-minute session, sets the first window to 0
        // and opens the plus-twenty window, whose expiry alarm targets the same receiver class.
        waitFor {
            (stored(TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY) ?: 0) > 0 &&
                alarmFor(TimerConfirmationExpiryBroadcastReceiver::class.java) != null
        }
        assertEquals(0L, stored(TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY))
        assertNear(System.currentTimeMillis() + 5 * MINUTE, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
        tap.send()
        // More than 24 minutes left shows that the third tap has taken the session to 25.
        waitFor { stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY)!! > System.currentTimeMillis() + 24 * MINUTE }
        assertEquals(0L, stored(TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY))
        assertNear(System.currentTimeMillis() + 25 * MINUTE, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
        assertEquals(25 * MINUTE, stored(TIMER_SESSION_DURATION_MILLIS_PREF_KEY))
        assertEquals("25m", shortText())
    }

    @Test
    fun expiredWindowIsClearedAndComplicationRefreshed() {
        request(ComplicationType.SHORT_TEXT)!!.tapAction!!.send()
        waitFor { alarmFor(TimerConfirmationExpiryBroadcastReceiver::class.java) != null }
        // The window is pushed into the past, so the expiry receiver finds it expired when its
        // alarm is fired early.
        editStore { it[TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = System.currentTimeMillis() - 1 }
        val updates = complicationUpdateRequests()
        fireAlarm(TimerConfirmationExpiryBroadcastReceiver::class.java)
        // Handling the expiry ends with a complication update request, which marks when the store
        // can be checked.
        waitFor { complicationUpdateRequests() > updates }
        assertEquals(0L, stored(TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY))
        assertEquals("Tap", shortText())
    }

    @Test
    fun windowExpiresAtItsEndAndFollowUpFirst(): Unit = runBlocking {
        val expiresAt = TimeodoroTimerController.armConfirmation(app)
        // One millisecond before expiresAt the window stays open, so the window's end is
        // exclusive.
        TimeodoroTimerController.expireConfirmationIfNeeded(app, expiresAt - 1)
        assertTrue(TimeodoroTimerController.isConfirmationPending(app, expiresAt - 1))
        editStore { it[TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY] = expiresAt }
        // When both windows have expired, the first call clears only the plus-twenty window and
        // leaves the confirmation window, so one call clears one window, follow-up first.
        TimeodoroTimerController.expireConfirmationIfNeeded(app, expiresAt)
        assertEquals(0L, stored(TIMER_PLUS_TWENTY_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY))
        assertEquals(expiresAt, stored(TIMER_CONFIRMATION_EXPIRES_AT_EPOCH_MILLIS_PREF_KEY))
        TimeodoroTimerController.expireConfirmationIfNeeded(app, expiresAt)
        // The second call clears the confirmation. Checking at time 0, before any real expiry,
        // shows the stored window is gone and not merely past.
        assertFalse(TimeodoroTimerController.isConfirmationPending(app, 0))
    }

    @Test
    fun refreshAlarmRequestsUpdateEachMinuteAndAtTheEnd(): Unit = runBlocking {
        TimeodoroTimerController.startShortSession(app)
        // Starting a session schedules a refresh alarm about one minute ahead.
        assertNear(System.currentTimeMillis() + MINUTE, alarmFor(TimerRefreshBroadcastReceiver::class.java)!!.triggerAtMs)
        val updates = complicationUpdateRequests()
        fireAlarm(TimerRefreshBroadcastReceiver::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // Firing the refresh alarm leads to exactly one update-all broadcast once the main looper
        // has run.
        assertEquals(updates + 1, complicationUpdateRequests())
        val endsAt = System.currentTimeMillis() + 20_000
        // With the end only 20 seconds away, the next refresh is set for the end time itself
        // rather than a minute later.
        TimerRefreshScheduler.scheduleNextUpdate(app, endsAt)
        assertEquals(endsAt, alarmFor(TimerRefreshBroadcastReceiver::class.java)!!.triggerAtMs)
    }

    @Test
    fun completedFullSessionCountsATomatoAndNotifies(): Unit = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val endsAt = TimeodoroTimerController.startFullSession(app)
        assertEquals(endsAt, alarmFor(TimerCompletionBroadcastReceiver::class.java)!!.triggerAtMs)
        val updates = complicationUpdateRequests()
        fireAlarm(TimerCompletionBroadcastReceiver::class.java)
        waitFor { complicationUpdateRequests() > updates }
        // Completion sets the end time to 0 and raises today's count from none to 1. With
        // permission granted it posts one notification, and it cancels the refresh alarm.
        assertEquals(0L, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
        assertEquals(1, stored(DAILY_LONG_SESSION_COUNT_PREF_KEY))
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        assertNull(alarmFor(TimerRefreshBroadcastReceiver::class.java))
        assertEquals("\uD83C\uDF45", shortText())
    }

    @Test
    fun finalizeCountsOnlyLongSessionsOnMatchingEndAndRestartsEachDay(): Unit = runBlocking {
        val endsAt = TimeodoroTimerController.startShortSession(app)
        // Finalizing at any time other than the exact stored end, here one millisecond early,
        // returns false and keeps the timer.
        assertFalse(TimeodoroTimerController.finalizeCompletedSession(app, endsAt - 1))
        assertEquals(endsAt, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
        assertTrue(TimeodoroTimerController.finalizeCompletedSession(app, endsAt))
        // A short session is finalized but is not counted; the count is written as 0 rather than
        // left null.
        assertEquals(0, stored(DAILY_LONG_SESSION_COUNT_PREF_KEY))
        // A stored count of 3 from yesterday starts over, so one full session today gives 1, and
        // the stored day moves to today.
        editStore { it[DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY] = today - 1; it[DAILY_LONG_SESSION_COUNT_PREF_KEY] = 3 }
        assertTrue(TimeodoroTimerController.finalizeCompletedSession(app, TimeodoroTimerController.startFullSession(app)))
        assertEquals(1, stored(DAILY_LONG_SESSION_COUNT_PREF_KEY))
        assertEquals(today, stored(DAILY_LONG_SESSION_EPOCH_DAY_PREF_KEY))
    }

    @Test
    fun completionVibratesWhenVisibleOrNotAllowed() {
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        // In both cases completion vibrates and posts no notification. In the first case the
        // activity is visible even though permission is granted; in the second it is hidden but
        // permission is denied.
        for (visible in listOf(true, false)) {
            TimerCompletionNotifier.onActivityVisibilityChanged(visible)
            if (visible) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            else shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
            runBlocking { TimeodoroTimerController.startShortSession(app) }
            fireAlarm(TimerCompletionBroadcastReceiver::class.java)
            waitFor { stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY) == 0L && vibrator.isVibrating }
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
            // The vibrating state is reset so the second pass sees a fresh vibration.
            ShadowVibrator.reset()
        }
    }

    @Test
    fun timerFromPhoneIsStoredClearedOrIgnoredWhenPast() {
        val listener = Robolectric.setupService(TimerWearableListenerService::class.java)
        val endsAt = System.currentTimeMillis() + 10 * MINUTE
        // A future end time sent from the phone is stored, and the completion alarm is set to it.
        listener.onDataChanged(dataEvents(endsAt))
        waitFor { alarmFor(TimerCompletionBroadcastReceiver::class.java)?.triggerAtMs == endsAt }
        assertEquals(endsAt, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
        // A past end time is ignored. With nothing to wait for, a fixed 300 ms pause gives the
        // listener time to act before the check that nothing changed.
        listener.onDataChanged(dataEvents(System.currentTimeMillis() - 1))
        Thread.sleep(300)
        assertEquals(endsAt, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
        // An end of 0 clears the stored timer and cancels the completion alarm.
        listener.onDataChanged(dataEvents(0))
        waitFor { alarmFor(TimerCompletionBroadcastReceiver::class.java) == null }
        assertEquals(0L, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
    }

    /** What the data layer hands the listener: one changed item at the timer path. */
    private fun dataEvents(endsAt: Long): DataEventBuffer {
        // The real PutDataMapRequest builds the item's bytes, so getData returns a serialized
        // DataMap with the time under endsAt.
        val request = PutDataMapRequest.create("/timeodoro/timer").apply { dataMap.putLong("endsAt", endsAt) }
        val item = object : DataItem {
            override fun getUri(): Uri = Uri.parse("wear://phone/timeodoro/timer")
            override fun getData() = request.asPutDataRequest().data
            override fun setData(data: ByteArray?) = this
            override fun getAssets() = emptyMap<String, Nothing>()
            override fun freeze() = this
            override fun isDataValid() = true
        }
        val event = object : DataEvent {
            override fun getType() = DataEvent.TYPE_CHANGED
            override fun getDataItem() = item
            override fun freeze() = this
            override fun isDataValid() = true
        }
        // Only iterator() is stubbed, and the same single-use iterator object is returned on every
        // call, so the buffer yields its one event only once.
        return mock(DataEventBuffer::class.java).also { doReturn(mutableListOf(event).iterator()).`when`(it).iterator() }
    }
}
