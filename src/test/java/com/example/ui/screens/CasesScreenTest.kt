/*
 * Drives CasesScreen on Robolectric against the app's database from AppDatabase.getDatabase and
 * the shared SubscriptionLimitManager, both emptied before each test. Cases are inserted straight
 * through CaseDao or created through the form, then opened by tapping their titles. Waits poll
 * with waitUntil because the lists come from Room flows and the screen's coroutines finish later.
 * The tests cover the free quota on creating and opening cases, events drawing on the attachment
 * quota, and adding, renaming and deleting attachments. They also cover a voice note and reading
 * .docx and .txt attachments, with picking done through an ActivityResultRegistry the test
 * supplies.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppDatabase
import com.example.data.CaseAttachment
import com.example.data.CaseDao
import com.example.data.LegalCase
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import com.example.ComponentActivityRegistered
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CasesScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistered(app)).around(composeRule)

    private lateinit var dao: CaseDao
    private lateinit var limits: SubscriptionLimitManager

    @Before
    fun setUp() = runBlocking {
        // Every case, event and attachment row is deleted, so each test starts from empty tables
        // whatever ran before.
        dao = AppDatabase.getDatabase(app).caseDao()
        dao.getAllCasesList().forEach { dao.deleteCaseById(it.id) }
        dao.getAllEventsList().forEach { dao.deleteEventById(it.id) }
        dao.getAllAttachmentsList().forEach { dao.deleteAttachmentById(it.id) }
        limits = SubscriptionLimitManager.getInstance(app)
        // Resetting the limits gives back all free uses.
        limits.clearAllLimits()
    }

    /**
     * insertCase returns the new row id, which is copied into the returned case so later lookups
     * by id work.
     */
    private fun insertCase(title: String): LegalCase = runBlocking {
        val case = LegalCase(title = title, clientName = "موکل", opposingParty = "", description = "", filingDate = "1403/01/01", currentStatus = "در جریان")
        case.copy(id = dao.insertCase(case))
    }

    /**
     * When an owner is given, CompositionLocalProvider makes CasesScreen's result launchers use
     * that registry; otherwise the activity's own registry is used.
     */
    private fun showScreen(registryOwner: ActivityResultRegistryOwner? = null) {
        composeRule.setContent {
            if (registryOwner == null) CasesScreen()
            else CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) { CasesScreen() }
        }
    }

    private fun waitForText(text: String) = composeRule.waitUntil(5_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForNoText(text: String) = composeRule.waitUntil(5_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    // Brings a row of the case detail's lazy list into view.
    // Waits for the row too, as the lists come from Room flows.
    private fun scrollDetailTo(matcher: SemanticsMatcher) = composeRule.waitUntil(5_000) {
        // performScrollToNode throws while no row matches yet, so each failure just means poll
        // again.
        runCatching { composeRule.onNodeWithTag("case_detail").performScrollToNode(matcher) }.isSuccess
    }

    // Lets the main looper run (the screen's coroutines resume there) while polling the database.
    private fun waitForNoTag(tag: String) = composeRule.waitUntil(5_000) {
        // Used to wait for a dialog to close: it is true once no node carries the tag.
        composeRule.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Each poll lets the UI go idle, then runs the suspend DAO check with runBlocking.
     */
    private fun waitForRows(check: suspend () -> Boolean) = composeRule.waitUntil(5_000) {
        composeRule.waitForIdle()
        runBlocking { check() }
    }

    private fun openCase(title: String) {
        waitForText(title)
        composeRule.onNodeWithText(title).performClick()
        // The section heading appears only on the case detail, so seeing it means the case opened.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("اقدامات و جلسات").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * With the default empty client nothing is typed into that field; the submit button is
     * scrolled into view before the click.
     */
    private fun createThroughForm(title: String, client: String = "") {
        composeRule.onNodeWithContentDescription("پرونده جدید").performClick()
        composeRule.onNodeWithTag("case_client_field").performTextInput(client)
        composeRule.onNodeWithTag("case_title_field").performTextInput(title)
        composeRule.onNodeWithTag("case_submit_button").performScrollTo().performClick()
    }

    /**
     * Only text inside the cases_list node counts, so a title still shown in the form does not end
     * the wait.
     */
    private fun waitForListed(title: String) = composeRule.waitUntil(5_000) {
        composeRule.onAllNodes(hasText(title) and hasAnyAncestor(hasTestTag("cases_list"))).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun freeUserSavesTwoCasesThroughTheFormAndTheThirdHitsThePaywall() {
        showScreen()
        createThroughForm("دعوای مطالبه وجه", "علی رضایی")
        // Saving returns to the list, which shows the new case: the Room flow holds it before the second is saved.
        waitForListed("دعوای مطالبه وجه")
        // single() also checks that exactly one case was saved.
        val first = runBlocking { dao.getAllCasesList() }.single()
        assertEquals("علی رضایی", first.clientName)
        assertEquals("در جریان", first.currentStatus)
        // The first case is one use, however soon the list's flow brought it.
        assertEquals(1, limits.getUsedCount(RestrictedFeature.CASES_MANAGEMENT))

        createThroughForm("پرونده دوم")
        waitForListed("پرونده دوم")
        assertEquals(2, runBlocking { dao.getAllCasesList() }.size)
        // No prompt appears after the second save, since both cases fit the free quota.
        assertEquals(null, limits.activeLimitPrompt.value)

        // The third distinct case is over the two free uses, so the prompt is raised and nothing
        // new is saved.
        createThroughForm("پرونده سوم")
        composeRule.waitForIdle()
        assertEquals(RestrictedFeature.CASES_MANAGEMENT, limits.activeLimitPrompt.value)
        assertEquals(2, runBlocking { dao.getAllCasesList() }.size)
    }

    @Test
    fun openingAThirdDistinctCaseIsBlocked() {
        // Inserted through the DAO, so no quota is spent before the screen is shown.
        val titles = listOf("الف", "ب", "ج").map { insertCase("پرونده $it").title }
        showScreen()
        // Opening each of the first two cases spends one free use, and the back button returns to
        // the list.
        titles.take(2).forEach { title ->
            openCase(title)
            composeRule.onNodeWithContentDescription("بازگشت").performClick()
        }
        waitForText(titles[2])
        // The third distinct case is refused: the prompt is set and the detail heading never
        // appears.
        composeRule.onNodeWithText(titles[2]).performClick()
        composeRule.waitForIdle()
        assertEquals(RestrictedFeature.CASES_MANAGEMENT, limits.activeLimitPrompt.value)
        composeRule.onAllNodesWithText("اقدامات و جلسات").assertCountEquals(0)
    }

    @Test
    fun addAndDeleteCaseEvent() {
        val case = insertCase("پرونده اقدامات")
        showScreen()
        openCase(case.title)
        composeRule.onNodeWithContentDescription("افزودن اقدام").performClick()
        composeRule.onNodeWithTag("event_description_field").performTextInput("ارسال لایحه دفاعیه")
        composeRule.onNodeWithContentDescription("انتخاب تاریخ").performClick()
        // The picker is confirmed as it opens, without choosing a day.
        composeRule.onNodeWithTag("date_picker_confirm").performClick()
        composeRule.onNodeWithText("ثبت اقدام").performClick()
        // The waits run in order: the row is saved, the dialog has closed, then the event shows in
        // the list.
        waitForRows { dao.getEventsListForCase(case.id).isNotEmpty() }
        waitForNoTag("event_description_field")
        waitForText("ارسال لایحه دفاعیه")
        val event = runBlocking { dao.getEventsListForCase(case.id) }.single()
        // The date is stored as four digits, two and two, separated by slashes.
        assertTrue(event.date.matches(Regex("\\d{4}/\\d{2}/\\d{2}")))
        // Deleting removes both the shown event and its row.
        composeRule.onNodeWithContentDescription("حذف").performClick()
        waitForNoText("ارسال لایحه دفاعیه")
        assertTrue(runBlocking { dao.getEventsListForCase(case.id) }.isEmpty())
    }

    @Test
    fun eventsAndAttachmentsShareTheFreeAttachmentQuota() {
        val case = insertCase("پرونده سهمیه")
        // Both free attachment uses are spent before the screen opens.
        repeat(2) { assertTrue(limits.tryConsumeFeature(RestrictedFeature.CASE_ATTACHMENTS)) }
        showScreen()
        openCase(case.title)
        // Adding an event is then refused under CASE_ATTACHMENTS, and its dialog never opens.
        composeRule.onNodeWithContentDescription("افزودن اقدام").performClick()
        composeRule.waitForIdle()
        assertEquals(RestrictedFeature.CASE_ATTACHMENTS, limits.activeLimitPrompt.value)
        composeRule.onAllNodesWithTag("event_description_field").assertCountEquals(0)
    }

    @Test
    fun attachPickedFileRenameAndDelete() {
        val case = insertCase("پرونده پیوست")
        val picked = File(app.cacheDir, "picked.bin").apply { writeText("متن نمونه") }
        // Any launch is answered at once with the prepared file's Uri. dispatchResult hands that
        // Uri to the callback as the contract's output, so no picker is shown.
        val registry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Uri.fromFile(picked))
            }
        }
        showScreen(object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        })
        openCase(case.title)
        composeRule.onNodeWithText("افزودن پیوست").performClick()
        waitForRows { dao.getAttachmentsListForCase(case.id).isNotEmpty() }
        val saved = runBlocking { dao.getAttachmentsListForCase(case.id) }.single()
        // The stored path reads back the picked file's text.
        assertEquals("متن نمونه", File(saved.filePath).readText())
        // The row is scrolled into view before its rename and delete buttons are used.
        scrollDetailTo(hasText(saved.fileName))

        composeRule.onNodeWithContentDescription("تغییر نام").performClick()
        // The field is cleared first, or the new name would be added to the old one.
        composeRule.onNodeWithTag("rename_attachment_field").performTextClearance()
        composeRule.onNodeWithTag("rename_attachment_field").performTextInput("قرارداد اجاره")
        composeRule.onNodeWithText("ذخیره").performClick()
        // Waits for the renamed row, the closed dialog and the new name on screen, in that order.
        waitForRows { dao.getAttachmentsListForCase(case.id).single().fileName == "قرارداد اجاره" }
        waitForNoTag("rename_attachment_field")
        waitForText("قرارداد اجاره")

        composeRule.onNodeWithContentDescription("حذف").performClick()
        waitForNoText("قرارداد اجاره")
        assertTrue(runBlocking { dao.getAttachmentsListForCase(case.id) }.isEmpty())
    }

    @Test
    fun recordAndSaveVoiceNote() {
        // RECORD_AUDIO is granted through Robolectric's shadow application before the screen
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val case = insertCase("پرونده صدا")
        showScreen()
        openCase(case.title)
        // Opening the recorder panel, then pressing start and full stop, brings up the name field
        // for the recording.
        composeRule.onNodeWithText("ضبط صدا").performClick()
        scrollDetailTo(hasContentDescription("شروع ضبط"))
        composeRule.onNodeWithContentDescription("شروع ضبط").performClick()
        composeRule.onNodeWithContentDescription("توقف کامل").performClick()
        scrollDetailTo(hasTestTag("voice_name_field"))
        composeRule.onNodeWithTag("voice_name_field").performTextInput("اظهارات موکل")
        // The panel's last row can sit below the small default screen, so the click goes through semantics.
        composeRule.onNodeWithText("ذخیره و پیوست").performSemanticsAction(SemanticsActions.OnClick)
        waitForRows { dao.getAttachmentsListForCase(case.id).isNotEmpty() }
        scrollDetailTo(hasText("اظهارات موکل"))
        val voice = runBlocking { dao.getAttachmentsListForCase(case.id) }.single()
        // The note is saved as an audio attachment in a .3gp file.
        assertEquals("audio", voice.fileType)
        assertTrue(voice.filePath.endsWith(".3gp"))
    }

    /**
     * Adds a document attachment row pointing at the file, with no picker and no quota use.
     */
    private fun attach(case: LegalCase, file: File) = runBlocking {
        dao.insertAttachment(CaseAttachment(caseId = case.id, fileName = file.name, filePath = file.absolutePath, fileType = "document"))
    }

    @Test
    fun openDocxAttachmentShowsParagraphsAndTable() {
        val case = insertCase("پرونده سند")
        val docx = File(app.filesDir, "lahe.docx")
        // Builds a minimal .docx: a zip holding only word/document.xml, with a heading, a
        // paragraph split over two runs, a numbered item and a two-by-two table whose last cell is
        // empty.
        ZipOutputStream(docx.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("word/document.xml"))
            zip.write(
                ("""<?xml version="1.0" encoding="UTF-8"?><w:document xmlns:w="http://schemas.openxmlformats.org/wordprocessingml/2006/main"><w:body>""" +
                    """<w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:t>لایحه دفاعیه</w:t></w:r></w:p>""" +
                    """<w:p><w:r><w:t xml:space="preserve">ریاست محترم </w:t></w:r><w:r><w:t>دادگاه</w:t></w:r></w:p>""" +
                    """<w:p><w:pPr><w:numPr><w:ilvl w:val="0"/></w:numPr></w:pPr><w:r><w:t>بند نخست</w:t></w:r></w:p>""" +
                    """<w:tbl><w:tr><w:tc><w:p><w:r><w:t>خواهان</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>خوانده</w:t></w:r></w:p></w:tc></w:tr>""" +
                    """<w:tr><w:tc><w:p><w:r><w:t>حسن</w:t></w:r></w:p></w:tc><w:tc><w:p/></w:tc></w:tr></w:tbl>""" +
                    """</w:body></w:document>""").toByteArray()
            )
            zip.closeEntry()
        }
        attach(case, docx)
        showScreen()
        openCase(case.title)
        scrollDetailTo(hasText("lahe.docx"))
        composeRule.onNodeWithText("lahe.docx").performClick()
        waitForText("لایحه دفاعیه")
        // The two runs join into one line, and xml:space="preserve" keeps the space at the end of
        // the first run.
        composeRule.onNodeWithText("ریاست محترم دادگاه").assertExists()
        composeRule.onNodeWithText("بند نخست").assertExists()
        composeRule.onNodeWithText("خواهان").assertExists()
        composeRule.onNodeWithText("حسن").assertExists()
        // A blank table cell is shown as "-".
        composeRule.onNodeWithText("-").assertExists()
        // The search field narrows the document to matching elements.
        composeRule.onNodeWithTag("document_search_field").performTextInput("نخست")
        // Filtering by the search text hides the heading while the matching item stays.
        waitForNoText("لایحه دفاعیه")
        composeRule.onNodeWithText("بند نخست").assertExists()
    }

    @Test
    fun openTxtAttachmentShowsLinesAsParagraphs() {
        val case = insertCase("پرونده متن")
        // The text holds a blank line and a line padded with spaces on both sides.
        val txt = File(app.filesDir, "notes.txt").apply { writeText("سطر اول\n\n  سطر دوم  \n") }
        attach(case, txt)
        showScreen()
        openCase(case.title)
        scrollDetailTo(hasText("notes.txt"))
        composeRule.onNodeWithText("notes.txt").performClick()
        waitForText("سطر اول")
        // The exact text match shows the padded line is displayed trimmed.
        composeRule.onNodeWithText("سطر دوم").assertExists()
    }

    @Test
    fun deleteCaseFromList() {
        insertCase("پرونده حذفی")
        showScreen()
        waitForText("پرونده حذفی")
        // No confirmation is answered, so one tap removes the case from both the list and the
        // table.
        composeRule.onNodeWithContentDescription("حذف پرونده").performClick()
        waitForNoText("پرونده حذفی")
        assertTrue(runBlocking { dao.getAllCasesList() }.isEmpty())
    }
}
