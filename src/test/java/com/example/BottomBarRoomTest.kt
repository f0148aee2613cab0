package com.example

import android.Manifest
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.UserSessionManager
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The scanner's camera as the app opens it from the bottom bar. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp", application = VakilinoApp::class)
class BottomBarRoomTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: VakilinoApp = ApplicationProvider.getApplicationContext()

    private fun signedInStart(): ActivityScenario<MainActivity> {
        runBlocking { UserSessionManager(app).saveSession(UUID.randomUUID().toString(), "وکیل آزمایشی", "lawyer@example.com") }
        return ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
            .also { compose.waitForTag("liquid_glass_bottom_bar") }
    }

    private fun openScanner() {
        compose.onNodeWithTag("bottom_nav_tab_scanner").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("گالری")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun grantedCameraGetsCameraXsDefaultConfig() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        signedInStart()
        openScanner()
        val future = ProcessCameraProvider.getInstance(app)
        compose.waitUntil(20_000) { future.isDone }
        future.get()
        assertTrue(ShadowLog.getLogsForTag("CameraX").none { "CameraXConfig.Provider" in it.msg })
        compose.onNodeWithText("دوربین در دسترس نیست", substring = true).assertDoesNotExist()
    }
}
