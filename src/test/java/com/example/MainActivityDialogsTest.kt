/*
 * Opens three dialogs that hold a text field, each reached from a signed-in start: the appointment
 * editor on home, the rename of a chat session in the chat history, and the rename of a scanned
 * page in the scanner. Each test checks both the saved result and the refusal of an empty value.
 * setUp deletes every appointment in Room and clears the subscription limits, so the tests start
 * with no rows and no spent free uses. Saves finish off the main thread, so results are read
 * through awaitReal, which lets Compose go idle and sleeps between reads. The field and the
 * buttons of a dialog are matched only under a dialog node.
 */
package com.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.ChatSession
import com.example.data.SubscriptionLimitManager
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The dialogs that hold a text field, opened from the app's start as a user opens them.
 *
 * The display is 320dp wide. Robolectric gives a wrap-content dialog window the whole display as its frame, so on a
 * wider display ViewRootImpl measures the dialog at config_prefDialogWidth (320dp) and again at the display's width
 * in every traversal; a text field's layout changes with each and Compose never goes idle. A device sizes the window
 * to its content, so only the host does this.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w320dp-h891dp", application = VakilinoApp::class)
class MainActivityDialogsTest {
    @get:Rule(order = 0)
    val server = StandInServerRule()

    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val app: VakilinoApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use asks AppDatabase for its instance again.
     */
    private val db get() = AppDatabase.getDatabase(app)

    @Before
    fun setUp() = runBlocking {
        // Deleting every appointment lets the save test expect exactly one row.
        db.appointmentDao().getAllAppointmentsList().forEach { db.appointmentDao().deleteAppointment(it) }
        // Clearing the limits means no used-up allowance can stand in front of the screens these
        // tests open.
        SubscriptionLimitManager.getInstance(app).clearAllLimits()
    }

    private fun signedInStart(): ActivityScenario<MainActivity> = compose.signedInStart(app)

    /**
     * Matching only under a dialog keeps the screen's own text fields out of the match.
     */
    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Waits until no dialog node is left in the tree.
     */
    private fun waitForDialogsToClose() = compose.waitUntil(20_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty() }

    /**
     * Waits for work off the main thread (Room, photo import, OCR), letting the main looper run what it hands back:
     * waitUntil alone does not run the looper under Robolectric, and its clock runs ahead of real time.
     */
    private fun <T : Any> awaitReal(read: () -> T?): T = compose.waitForValue { compose.waitForIdle(); Thread.sleep(50); read() }

    @Test
    fun appointmentEditorSavesTheAppointmentButNotWithoutATitle() {
        // The permission is granted before the start, so the app finds notifications allowed.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        signedInStart()
        compose.onNodeWithTag("home_add_event").performClick()
        compose.onNodeWithTag("event_save").performClick()
        // Saving with an empty title has to be refused with this toast, and no dialog may close.
        assertEquals("عنوان رویداد را وارد کنید", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithTag("event_title").performTextInput("جلسه دادرسی")
        compose.onNodeWithTag("event_save").performClick()
        waitForDialogsToClose()

        // singleOrNull keeps the poll going while there are no rows, and would keep it going if
        // two rows were saved.
        val saved = awaitReal { runBlocking { db.appointmentDao().getAllAppointmentsList() }.singleOrNull() }
        assertEquals("جلسه دادرسی", saved.title)
        // performScrollToNode throws until the home list holds the new row, and runCatching turns
        // that into a condition the wait can poll.
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("home_list").performScrollToNode(hasText("جلسه دادرسی")) }.isSuccess }
    }

    @Test
    fun chatSessionIsRenamedFromItsDrawerMenuButNotToAnEmptyTitle() {
        // insertSession returns the new row's id, which is used below to find this session.
        val id = runBlocking { db.chatDao().insertSession(ChatSession(title = "اجاره مغازه")) }
        signedInStart()
        compose.onNodeWithTag("bottom_nav_tab_chatbot").performClick()
        compose.onNodeWithContentDescription("تاریخچه گفتگوها").performClick()
        compose.waitForText("اجاره مغازه")
        // Picking the options button whose parent holds the title opens the menu of this session
        // and not of another.
        compose.onNode(hasContentDescription("گزینه‌های گفتگو") and hasParent(hasText("اجاره مغازه"))).performClick()
        compose.onNodeWithText("تغییر نام").performClick()
        dialogField().performTextClearance()
        // With the field cleared, the save button must be disabled.
        dialogButton("ذخیره").assertIsNotEnabled()
        dialogField().performTextInput("ودیعه مغازه")
        dialogButton("ذخیره").performClick()
        waitForDialogsToClose()

        // The session has to keep its id and carry the new title.
        awaitReal { runBlocking { db.chatDao().getAllSessionsList() }.singleOrNull { it.id == id && it.title == "ودیعه مغازه" } }
        compose.waitForText("ودیعه مغازه")
    }

    @Test
    // Real image decoding, so the picked photo becomes a page.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scannedDocumentIsRenamedButNotToAnEmptyNameAndArchivedUnderItsNewName() {
        val scenario = signedInStart()
        compose.onNodeWithTag("bottom_nav_tab_scanner").performClick()
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("گالری")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("گالری").performClick()
        // The system picker answers with a photo; the camera permission asked on the way stays unanswered.
        val photo = File(app.cacheDir, "page.png")
        val page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        photo.outputStream().use { page.compress(Bitmap.CompressFormat.PNG, 100, it) }
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Skips the permission requests started on the way and takes the first other started
            // activity as the picker.
            val pick = generateSequence { shadow.nextStartedActivityForResult }.first { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
            // Answers with RESULT_OK and the file's URI, as the system picker does for a chosen
            // image.
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        // The page label appears only once decoding has finished off the main thread.
        awaitReal { compose.onAllNodes(hasText("برگه 1 از 1")).fetchSemanticsNodes().firstOrNull() }

        compose.onNodeWithText("برگه 1 از 1").performClick()
        // The name the dialog offers is read before clearing, so the empty case can be checked
        // against it.
        val defaultName = dialogField().fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        dialogField().performTextClearance()
        dialogButton("تایید").performClick()
        waitForDialogsToClose()
        // Confirming an empty name keeps the earlier name, which the screen must still show.
        compose.waitForText(defaultName)

        compose.onNodeWithText("برگه 1 از 1").performClick()
        dialogField().performTextClearance()
        dialogField().performTextInput("قرارداد اجاره")
        dialogButton("تایید").performClick()
        waitForDialogsToClose()
        compose.waitForText("قرارداد اجاره")

        compose.onNodeWithText("ذخیره").performClick()
        compose.onNodeWithText("ذخیره به صورت PDF چند صفحه\u200cای").performClick()
        // The toast is the sign that the PDF save has finished, and takeIf keeps the poll going
        // while an older toast is the latest.
        awaitReal { ShadowToast.getTextOfLatestToast()?.takeIf { it == "فایل PDF سند ذخیره و در بایگانی ثبت شد" } }
        // single fails unless exactly one archived document carries the new name.
        runBlocking { db.scannedDocumentDao().getAllScannedDocumentsList() }.single { it.documentName == "قرارداد اجاره" }
        compose.onNodeWithContentDescription("بازگشت").performClick()
        // Going back to the camera while keeping the pages leaves the archive button reachable,
        // and the renamed document must be listed in the archive.
        compose.onNodeWithText("بازگشت به دوربین (حفظ برگه ها)").performClick()
        compose.onNodeWithContentDescription("بایگانی اسناد اسکن شده").performClick()
        compose.waitForText("قرارداد اجاره")
    }
}
