/*
 * Checks on a small 360x640 dp display that controls at the foot of the chat and scanner screens
 * take taps. The send button has to store the question, the gallery button has to start the system
 * photo picker, and a granted camera has to get CameraX running. Each test starts as a signed-in
 * user. The chat test forces an active subscription through an override on the limit manager, and
 * tearDown clears that override.
 */
package com.example

import android.Manifest
import android.provider.MediaStore
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.SubscriptionDto
import com.example.data.SubscriptionLimitManager
import com.example.data.SubscriptionStatus
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The rows at the foot of the chat and the scanner stay above the bottom bar, so a touch there reaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h640dp", application = VakilinoApp::class)
class BottomBarRoomTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: VakilinoApp = ApplicationProvider.getApplicationContext()

    private fun signedInStart(): ActivityScenario<MainActivity> = compose.signedInStart(app)

    private fun openScanner() {
        compose.onNodeWithTag("bottom_nav_tab_scanner").performClick()
        // The gallery button's content description is the sign that the scanner screen has drawn.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("گالری")).fetchSemanticsNodes().isNotEmpty() }
    }

    @After
    fun tearDown() {
        // The override lives on a singleton, so if it were left set, every later test would see an
        // active subscription.
        SubscriptionLimitManager.getInstance(app).subscriptionStatusOverrideForTest = null
    }

    @Test
    fun chatSendButtonSendsTheQuestion() {
        val sub = SubscriptionDto(user_id = "u1", plan_type = "1month", start_date = "2026-12-01T00:00:00Z", end_date = "2099-01-01T00:00:00Z")
        // The override makes the limit manager report an active subscription, so a limit on the
        // chat cannot block the send.
        SubscriptionLimitManager.getInstance(app).subscriptionStatusOverrideForTest = { SubscriptionStatus.Active(sub, Long.MAX_VALUE, 30, "یک ماهه") }
        signedInStart()
        compose.onNodeWithTag("bottom_nav_tab_chatbot").performClick()
        compose.waitForTag("chat_input")
        val question = "مهلت تجدیدنظرخواهی چند روز است؟"
        compose.onNodeWithTag("chat_input").performTextInput(question)
        // assertIsDisplayed runs before the click and fails if the send button is not shown on
        // screen.
        compose.onNodeWithContentDescription("ارسال").assertIsDisplayed().performClick()
        val dao = AppDatabase.getDatabase(app).chatDao()
        // The question has to reach the chat DAO as a user message, which shows that the tap sent
        // it.
        compose.waitForValue { runBlocking { dao.getAllMessagesList() }.firstOrNull { it.role == "user" && it.text == question } }
    }

    @Test
    fun scannerGalleryButtonOpensThePicker() {
        val scenario = signedInStart()
        openScanner()
        compose.onNodeWithContentDescription("گالری").assertIsDisplayed().performClick()
        compose.waitForIdle()
        var actions = emptyList<String?>()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Drains every activity started for result, because the picker may not be the first
            // one; a permission request can come before it.
            actions = generateSequence { shadow.nextStartedActivityForResult }.map { it.intent.action }.toList()
        }
        // The failure message lists every action that was started.
        assertTrue(actions.toString(), MediaStore.ACTION_PICK_IMAGES in actions)
    }

    @Test
    fun grantedCameraGetsCameraXsDefaultConfig() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        signedInStart()
        openScanner()
        val future = ProcessCameraProvider.getInstance(app)
        compose.waitUntil(20_000) { future.isDone }
        future.get()
        // The check passes only if no CameraX log line mentions CameraXConfig.Provider.
        assertTrue(ShadowLog.getLogsForTag("CameraX").none { "CameraXConfig.Provider" in it.msg })
        // The match uses a substring, so any message that contains this text fails the test.
        compose.onNodeWithText("دوربین در دسترس نیست", substring = true).assertDoesNotExist()
    }
}
