/*
 * Drives TimeodoroActivity through its Compose buttons under Robolectric and checks what each tap
 * leaves behind: the countdown on screen, the end time and session length in the app's preferences
 * store, the completion alarm, and the window's keep-screen-on flag. Each test launches through
 * launch, which empties the store first. The helpers MINUTE, stored, alarmFor, assertNear and app
 * are the shared top-level functions from TimerJobsTest in the same package.
 */
package me.draribex.watchface.timeodoro

import android.Manifest
import android.app.NotificationManager
import android.view.WindowManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import me.draribex.watchface.timeodoro.data.TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY
import me.draribex.watchface.timeodoro.data.TIMER_SESSION_DURATION_MILLIS_PREF_KEY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TimeodoroActivityTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(): ActivityScenario<TimeodoroActivity> {
        // Clearing the store before launching keeps state written by an earlier test out of this
        // one.
        clearStore()
        return ActivityScenario.launch(TimeodoroActivity::class.java)
    }

    private fun tapAndSee(button: String, countdown: String) {
        rule.onNodeWithText(button).performClick()
        // The expected countdown is polled for up to five seconds instead of being asserted right
        // after the click; any node carrying that text ends the wait.
        rule.waitUntil(5_000) { rule.onAllNodes(androidx.compose.ui.test.hasText(countdown)).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun ActivityScenario<TimeodoroActivity>.keepsScreenOn(): Boolean {
        var on = false
        // Infix and binds tighter than != in Kotlin, so the flags are masked first and the result
        // is then compared with zero.
        onActivity { on = it.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        return on
    }

    @Test
    fun plusTwentyFiveStartsFullSessionThatTicks() {
        launch().use {
            // The first tap on +25 starts a full 25-minute session.
            tapAndSee("+25", "25:00")
            val endsAt = stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY)!!
            assertNear(System.currentTimeMillis() + 25 * MINUTE, endsAt)
            assertEquals(25 * MINUTE, stored(TIMER_SESSION_DURATION_MILLIS_PREF_KEY))
            // The completion alarm must fire at exactly the stored end time.
            assertEquals(endsAt, alarmFor(TimerCompletionBroadcastReceiver::class.java)!!.triggerAtMs)
            // Real time and the test frame clock are both moved on by about a second, so the
            // countdown drops below 25:00; the substring match accepts any 24:5x.
            Thread.sleep(1_100)
            rule.mainClock.advanceTimeBy(1_000)
            rule.onNodeWithText("24:5", substring = true).assertExists()
        }
    }

    @Test
    fun minusAndPlusMoveRunningSessionAndMinusEndsTheLastFiveMinutes() {
        launch().use {
            tapAndSee("+5", "05:00")
            tapAndSee("+5", "10:00")
            tapAndSee("-5", "05:00")
            // Taking five minutes off 05:00 ends the session: the end time is stored as 0 rather
            // than removed, the completion alarm is gone and the +25 start button shows again.
            tapAndSee("-5", "00:00")
            rule.onNodeWithText("+25").assertExists()
            assertEquals(0L, stored(TIMER_ENDS_AT_EPOCH_MILLIS_PREF_KEY))
            assertNull(alarmFor(TimerCompletionBroadcastReceiver::class.java))
        }
    }

    @Test
    fun keepsScreenOnWhileRunningCancelsNotificationAndAsksPermissionOnce() {
        // A completion notification is posted while permission is granted; permission is then
        // denied so the launched activity has a reason to ask for it.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        TimerCompletionNotifier.notifyCompletion(app)
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launch().use { scenario ->
            assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
            var asked: Any? = null
            scenario.onActivity { asked = shadowOf(it).lastRequestedPermission }
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), (asked as org.robolectric.shadows.ShadowActivity.PermissionsRequest).requestedPermissions.toList())
            tapAndSee("+5", "05:00")
            assertEquals(true, scenario.keepsScreenOn())
            // CREATED stops the activity, which clears the flag; returning to RESUMED sets it
            // again because the session is still running.
            scenario.moveToState(Lifecycle.State.CREATED)
            assertEquals(false, scenario.keepsScreenOn())
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(true, scenario.keepsScreenOn())
            // Getting the same request object back shows that resuming did not ask for the
            // permission a second time.
            scenario.onActivity { assertSame(asked, shadowOf(it).lastRequestedPermission) }
            tapAndSee("-5", "00:00")
            assertEquals(false, scenario.keepsScreenOn())
        }
    }
}
