/*
 * Robolectric tests drive TimerActivity through its Compose UI, or call CompanionTimerController
 * directly. They then check the stored DataStore values, the single scheduled alarm, the
 * keep-screen-on window flag, posted notifications and calls on the mocked data-layer clients.
 * ShadowWearable makes Wearable return per-test Mockito mocks. reset creates fresh mocks and
 * clears the store before each test, and watch programs what the mocks report. Because the code
 * under test reads the clock itself, end-time checks allow 3 seconds of slack.
 */
package me.draribex.watchface.timeodoro.companion

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataClient
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.DataItemBuffer
import com.google.android.gms.wearable.DataMap
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import kotlin.math.abs
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.argThat
import org.mockito.Mockito.doReturn
import org.mockito.Mockito.mock
import org.mockito.Mockito.timeout
import org.mockito.Mockito.verify
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Hands the app the data layer's clients that each test sets up, as Play services would. */
@Implements(Wearable::class)
class ShadowWearable {
    companion object {
        /**
         * Reading these before reset assigns them throws, because lateinit properties are unset
         * until then.
         */
        lateinit var nodeClient: NodeClient
        lateinit var dataClient: DataClient

        @JvmStatic @Implementation
        fun getNodeClient(context: Context) = nodeClient

        @JvmStatic @Implementation
        fun getDataClient(context: Context) = dataClient
    }
}

/**
 * instrumentedPackages lets the shadow apply to the Play services wearable classes, which
 * Robolectric does not instrument by default.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWearable::class], instrumentedPackages = ["com.google.android.gms.wearable"])
class CompanionJobsTest {
    /**
     * The empty rule launches no activity. Each test starts one with ActivityScenario, and the
     * rule finds the composition that activity sets.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val minute = 60_000L

    /**
     * Reads the store's current snapshot. Returns null when the key is absent, as after reset.
     */
    private fun <T> stored(key: Preferences.Key<T>): T? = runBlocking { app.companionTimerDataStore.data.first()[key] }
    /**
     * Yields null both when no alarm is scheduled and when more than one is, so a leftover second
     * alarm fails the checks that use !!.
     */
    private fun alarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.singleOrNull()
    private fun assertNear(expected: Long, actual: Long?) =
        assertTrue("$actual is not near $expected", actual != null && abs(expected - actual) < 3_000)

    /**
     * Polls every 10 ms for up to 5 s. It idles the main looper each round so work posted there
     * runs, and check throws once the deadline passes.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Labels ending in "min" are button texts; the others are icon content descriptions. Then it
     * waits up to 5 s for a node with exactly that countdown text.
     */
    private fun tapAndSee(button: String, countdown: String) {
        (if (button.endsWith("min")) rule.onNodeWithText(button) else rule.onNodeWithContentDescription(button)).performClick()
        rule.waitUntil(5_000) { rule.onAllNodes(hasText(countdown)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun ActivityScenario<TimerActivity>.keepsScreenOn(): Boolean {
        var on = false
        // The flag is read on the main thread through onActivity.
        onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    /** The watch as the data layer shows it: [nodes] connected nodes and one item per end in [endsAts]. */
    private fun watch(nodes: Int, vararg endsAts: Long) {
        // Each end time becomes a DataItem mock holding DataMap bytes under the "endsAt" key at
        // /timeodoro/timer. freeze returns the same mock.
        val items = endsAts.map { endsAt ->
            val data = PutDataMapRequest.create("/timeodoro/timer").apply { dataMap.putLong("endsAt", endsAt) }
                .asPutDataRequest().data
            mock(DataItem::class.java).also {
                doReturn(data).`when`(it).data
                doReturn(emptyMap<String, Any>()).`when`(it).assets
                doReturn(it).`when`(it).freeze()
            }
        }
        val buffer = mock(DataItemBuffer::class.java)
        // One iterator instance is returned, so a second pass over the same buffer finds nothing.
        // The loop test therefore calls watch again before each sync.
        doReturn(items.iterator()).`when`(buffer).iterator()
        doReturn(Tasks.forResult(List(nodes) { mock(Node::class.java) })).`when`(ShadowWearable.nodeClient).connectedNodes
        // Only URIs with this path are stubbed. Any other call gets the mock's default null.
        doReturn(Tasks.forResult(buffer)).`when`(ShadowWearable.dataClient).getDataItems(argThat<Uri> { it.path == "/timeodoro/timer" })
    }

    @Before
    fun reset() {
        ShadowWearable.nodeClient = mock(NodeClient::class.java)
        ShadowWearable.dataClient = mock(DataClient::class.java)
        // Every test starts with no stored end time or duration.
        runBlocking { app.companionTimerDataStore.edit { it.clear() } }
    }

    @Test
    fun fullSessionStartsTicksSetsAlarmAndReachesWatch() {
        ActivityScenario.launch(TimerActivity::class.java).use {
            tapAndSee("25 min", "25:00")
            val endsAt = stored(COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY)!!
            assertNear(System.currentTimeMillis() + 25 * minute, endsAt)
            assertEquals(25 * minute, stored(COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY))
            assertEquals(endsAt, alarm()!!.triggerAtMs)
            verify(ShadowWearable.dataClient, timeout(5_000))
                .putDataItem(argThat { DataMap.fromByteArray(it.data!!).getLong("endsAt") == endsAt })
            // The real sleep moves System.currentTimeMillis on, and advancing the Compose clock
            // lets the ticker's delay finish. Then about 24:58.9 remains, which rounds up to
            // 24:59, so "24:5" matches.
            Thread.sleep(1_100)
            rule.mainClock.advanceTimeBy(1_000)
            rule.onNodeWithText("24:5", substring = true).assertExists()
        }
    }

    @Test
    fun plusAddsFiveAndMinusRemovesFiveOnlyWhileMoreThanFiveRemain() {
        ActivityScenario.launch(TimerActivity::class.java).use {
            // Runs 5:00, then 10:00, then 5:00. At exactly 5 minutes left, the second subtract
            // must leave the end time and the alarm unchanged.
            tapAndSee("5 min", "05:00")
            tapAndSee("Add time", "10:00")
            assertEquals(10 * minute, stored(COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY))
            tapAndSee("Subtract time", "05:00")
            val endsAt = stored(COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY)
            tapAndSee("Subtract time", "05:00")
            assertEquals(endsAt, stored(COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY))
            assertEquals(endsAt, alarm()!!.triggerAtMs)
        }
    }

    @Test
    fun keepsScreenOnWhileRunningHasChannelAndAsksPermissionOnce() {
        ActivityScenario.launch(TimerActivity::class.java).use { scenario ->
            assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("timeodoro_completion"))
            var asked: Any? = null
            scenario.onActivity { asked = shadowOf(it).lastRequestedPermission }
            assertNotNull(asked)
            tapAndSee("5 min", "05:00")
            assertEquals(true, scenario.keepsScreenOn())
            // CREATED runs onStop, which clears the flag. RESUMED runs onStart, which restores it,
            // and the unchanged request shows that no second prompt was made.
            scenario.moveToState(Lifecycle.State.CREATED)
            assertEquals(false, scenario.keepsScreenOn())
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(true, scenario.keepsScreenOn())
            scenario.onActivity { assertSame(asked, shadowOf(it).lastRequestedPermission) }
            // Clearing the timer flips the screen to idle, whose effect reports false and drops
            // the flag.
            runBlocking { CompanionTimerController.clearTimer(app) }
            rule.waitUntil(5_000) { !scenario.keepsScreenOn() }
        }
    }

    @Test
    fun startAdoptsRunningTimerFromWatch() {
        // About 11:59.9 remains when the screen first ticks, which rounds up to 12:00. The alarm
        // must match the watch's end time exactly.
        val endsAt = System.currentTimeMillis() + 12 * minute
        watch(1, endsAt)
        ActivityScenario.launch(TimerActivity::class.java).use {
            waitFor { alarm()?.triggerAtMs == endsAt }
            assertEquals(endsAt, stored(COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY))
            rule.waitUntil(5_000) { rule.onAllNodes(hasText("12:00")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun syncKeepsOwnTimerUnlessOneConnectedWatchHasOneRunningItem(): Unit = runBlocking {
        val ownEndsAt = CompanionTimerController.startShortSession(app)
        val future = System.currentTimeMillis() + 20 * minute
        // The cases are no connected node, one node with two items, and one node whose only item
        // ended long ago. In each case the phone's own end time must survive.
        for ((nodes, endsAts) in listOf(0 to longArrayOf(future), 1 to longArrayOf(future, future), 1 to longArrayOf(1_000L))) {
            watch(nodes, *endsAts)
            CompanionTimerController.syncFromWatch(app)
            assertEquals(ownEndsAt, stored(COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY))
        }
    }

    @Test
    fun extendingAnEndedTimerStartsFromNow(): Unit = runBlocking {
        // With nothing stored, extending starts a 5-minute session from now.
        assertNear(System.currentTimeMillis() + 5 * minute, CompanionTimerController.extendTimer(app))
        assertEquals(5 * minute, stored(COMPANION_TIMER_SESSION_DURATION_MILLIS_KEY))
    }

    @Test
    fun completionAlarmNotifiesAndClearsTimerHereAndOnWatch() {
        // The grant lets notifyCompletion post. Firing the shadow alarm delivers the broadcast to
        // the completion receiver.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking { CompanionTimerController.startFullSession(app) }
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm()!!)
        waitFor { stored(COMPANION_TIMER_ENDS_AT_EPOCH_MILLIS_KEY) == 0L && alarm() == null }
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        verify(ShadowWearable.dataClient, timeout(5_000))
            .putDataItem(argThat { DataMap.fromByteArray(it.data!!).getLong("endsAt", -1L) == 0L })
    }
}
