package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test suite): starts the stand-in server, launches VakilinoApp and
 * MainActivity from the launcher intent, waits until the splash has gone and writes what shows to a PNG
 * (-Dshot=FILE, default target/app-start.png).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp-xhdpi", application = VakilinoApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartRunner {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    @Test
    fun startTheAppAndWriteAScreenshot() {
        val app = ApplicationProvider.getApplicationContext<VakilinoApp>()
        val scenario = ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("splash_screen")).fetchSemanticsNodes().isEmpty() }
        compose.waitForIdle()
        // Let the first screen after the splash finish its entrance animations.
        compose.mainClock.advanceTimeBy(3_000)
        compose.waitForIdle()
        val file = File(System.getProperty("shot") ?: "target/app-start.png").absoluteFile
        scenario.onActivity { activity ->
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("App start screenshot: $file")
    }
}
