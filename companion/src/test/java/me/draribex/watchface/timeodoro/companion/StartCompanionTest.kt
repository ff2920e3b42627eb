/*
 * Launches whatever activity the package's launch intent resolves to, so the manifest's launcher
 * entry is tested along with the idle screen. Native graphics mode makes captureToImage render
 * real pixels, and the PNG is written under the working directory. Printed texts and the image
 * path go to standard output.
 */
package me.draribex.watchface.timeodoro.companion

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the launcher activity that the manifest names, as Android would; prints its texts and writes its PNG. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartCompanionTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun launcherShowsIdleScreen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // !! fails at once if the manifest declares no launcher activity.
        ActivityScenario.launch<Activity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            // The unmerged tree lists each Button's inner Text separately, in tree order: the
            // countdown first, then the two buttons.
            val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString() }
            texts.forEach { println("SCREEN TEXT: $it") }
            val bitmap = rule.onRoot().captureToImage().asAndroidBitmap()
            File("target/companion-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("SCREEN PNG: target/companion-screen.png")
            // The 0L starting end time counts as no timer, so the screen shows 00:00 and the start
            // buttons.
            assertEquals(listOf("00:00", "5 min", "25 min"), texts)
        }
    }
}
