package com.example.ui.screens

import android.app.Application
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.example.StandInServerRule
import com.example.data.AppDatabase
import com.example.data.Appointment
import com.example.data.CaseAttachment
import com.example.data.ChatMessageEntity
import com.example.data.ChatSession
import com.example.data.LawArticle
import com.example.data.LegalCase
import com.example.data.User
import com.example.data.UserProfileManager
import com.example.stubs.SupabaseStandIn
import com.example.util.FullBackupHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import com.example.ComponentActivityRegistered
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w400dp-h2400dp")
class SettingsScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(StandInServerRule()).around(ComponentActivityRegistered(app)).around(composeRule)

    /**
     * This is a getter, so each use calls AppDatabase.getDatabase(app) again instead of holding
     * one instance in a field.
     */
    private val db get() = AppDatabase.getDatabase(app)
    /**
     * This is the answer every launched picker receives. It stays null unless a test sets it, and
     * then a launch gets a null result.
     */
    private var pickedUri: Uri? = null
    /**
     * Passed to the screen through LocalActivityResultRegistryOwner in showSettings, so the
     * screen's launchers go through this registry and no system picker UI appears.
     */
    private val registryOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            // Any contract and any input get the same Uri back immediately through dispatchResult,
            // so one pickedUri serves both the export (save) picker and the restore (open) picker.
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, pickedUri)
            }
        }
    }

    /**
     * The wipe is suspend, so it is wrapped in runBlocking. Each test then starts from empty
     * tables, whatever an earlier test left behind.
     */
    @Before
    fun wipeDatabase() = runBlocking { wipe() }

    /**
     * Empties the tables that contents() counts, each by listing its rows and deleting them
     * through its DAO. For each chat session, its messages are deleted before the session itself.
     */
    private suspend fun wipe() {
        db.caseDao().getAllCasesList().forEach { db.caseDao().deleteCaseById(it.id) }
        db.appointmentDao().getAllAppointmentsList().forEach { db.appointmentDao().deleteAppointment(it) }
        db.lawDao().clearAllArticles()
        db.chatDao().getAllSessionsList().forEach { db.chatDao().deleteMessagesForSession(it.id); db.chatDao().deleteSession(it.id) }
    }

    /**
     * Inserts exactly one case, one appointment, one law article, one chat session and one
     * message, so contents() afterwards equals full. The appointment runs from 1_800_000_000_000
     * to 1_800_003_600_000, which is 3,600,000 ms, or one hour.
     */
    private suspend fun seed() {
        db.caseDao().insertCase(LegalCase(title = "مطالبه وجه", clientName = "علی رضایی", opposingParty = "شرکت الف", description = "چک برگشتی",
            filingDate = "1405/01/10", currentStatus = "در جریان", courtBranch = "شعبه ۱۲"))
        db.appointmentDao().insertAppointment(Appointment(title = "جلسه دادگاه", location = "مجتمع قضایی", notes = "", startTime = 1_800_000_000_000, endTime = 1_800_003_600_000))
        db.lawDao().insertArticle(LawArticle(lawTitle = "قانون مدنی", category = "مدنی", articleNumber = "۱۰", articleNumberInt = 10, content = "قراردادهای خصوصی نافذ است.", userNote = "برای پرونده الف"))
        // The id returned by insertSession links the message to this session.
        val sessionId = db.chatDao().insertSession(ChatSession(title = "مشاوره چک", createdAt = 1_700_000_000_000))
        db.chatDao().insertMessage(ChatMessageEntity(sessionId = sessionId, role = "user", text = "چک برگشتی چه کنم؟", createdAt = 1_700_000_000_001))
    }

    /** Cases, appointments, laws, chat sessions, chat messages, and the case's court branch. */
    private fun contents() = runBlocking {
        // singleOrNull gives null when there are zero rows or more than one, so a duplicated case
        // or article fails on the court branch or the note as well as on the counts.
        listOf(
            db.caseDao().getAllCasesList().size, db.appointmentDao().getAllAppointmentsList().size, db.lawDao().getAllArticlesList().size,
            db.chatDao().getAllSessionsList().size, db.chatDao().getAllMessagesList().size
        ) to (db.caseDao().getAllCasesList().singleOrNull()?.courtBranch to db.lawDao().getAllArticlesList().singleOrNull()?.userNote)
    }

    /**
     * The expected state after seeding, or after a correct restore: one row of each kind, with the
     * case's court branch and the article's user note carried through the round trip.
     */
    private val full = listOf(1, 1, 1, 1, 1) to ("شعبه ۱۲" to "برای پرونده الف")

    private fun showSettings(onLogout: () -> Unit = {}) = composeRule.setContent {
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides registryOwner) {
            SettingsScreen(User(1, "مریم احمدی", "09121112233", "set@vakil.ir", ""), {}, onLogout, {})
        }
    }

    /**
     * Scrolls the tagged node into view before clicking, since it may lie below the visible part
     * of the settings list. onNodeWithTag fails unless exactly one node has the tag.
     */
    private fun tap(tag: String) = composeRule.onNodeWithTag(tag).performScrollTo().performClick()

    private fun awaitToast(text: String) {
        // A timeout is swallowed here so that the assertEquals below reports the expected and
        // actual toast text instead of a bare timeout.
        runCatching { composeRule.waitUntil(15_000) { ShadowToast.getTextOfLatestToast() == text } }
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fullBackupRestoresWipedDataWithoutDuplicates() {
        runBlocking { seed() }
        showSettings()
        tap("settings_backup")
        awaitToast("پشتیبان‌گیری از تمامی اطلاعات با موفقیت انجام شد!")
        // single() throws unless exactly one node contains the last-backup label.
        composeRule.onAllNodesWithText("آخرین پشتیبان", substring = true).fetchSemanticsNodes().single()

        runBlocking { wipe() }
        tap("settings_restore")
        awaitToast("اطلاعات با موفقیت بازیابی و به داده‌های فعلی اضافه شد!")
        assertEquals(full, contents())

        // The second restore shows the same toast text, so the toast is cleared first; otherwise
        // the earlier toast would satisfy awaitToast at once.
        ShadowToast.reset()
        tap("settings_restore")
        awaitToast("اطلاعات با موفقیت بازیابی و به داده‌های فعلی اضافه شد!")
        // Restoring over data that is already present still gives one row of each kind, which
        // shows the restore adds to the data without duplicating it.
        assertEquals(full, contents())
    }

    @Test
    fun anAttachmentWithTwoDotsInItsNameComesBackFromTheBackup() {
        // The attachment's name holds two consecutive dots, and its file lives in filesDir with
        // known text.
        val attached = File(app.filesDir, "لایحه..نهایی.pdf").apply { writeText("متن لایحه") }
        runBlocking {
            seed()
            val caseId = db.caseDao().getAllCasesList().single().id
            db.caseDao().insertAttachment(CaseAttachment(caseId = caseId, fileName = attached.name, filePath = attached.absolutePath, fileType = "pdf"))
        }
        showSettings()
        tap("settings_backup")
        awaitToast("پشتیبان‌گیری از تمامی اطلاعات با موفقیت انجام شد!")

        runBlocking { wipe() }
        // The original file is deleted, so the text read back below can only come from the backup.
        attached.delete()
        tap("settings_restore")
        awaitToast("اطلاعات با موفقیت بازیابی و به داده‌های فعلی اضافه شد!")
        val restored = runBlocking { db.caseDao().getAttachmentsListForCase(db.caseDao().getAllCasesList().single().id) }.single()
        assertEquals("متن لایحه", File(restored.filePath).readText())
    }

    @Test
    fun exportToAPickedFileAndRestoreFromIt() {
        runBlocking { seed() }
        val picked = File(app.cacheDir, "picked_export.zip")
        // Set before the screen is shown, so the export launch receives this file's Uri.
        pickedUri = Uri.fromFile(picked)
        showSettings()
        tap("settings_export")
        awaitToast("فایل پشتیبان در مسیر انتخاب‌شده ذخیره شد")

        runBlocking { wipe() }
        // Only the picked file is left to restore from.
        FullBackupHelper.getInternalBackupFile(app).delete()
        FullBackupHelper.getLocalBackupFile(app).delete()
        tap("settings_restore_file")
        awaitToast("اطلاعات پشتیبان با موفقیت و بدون حذف اطلاعات فعلی بازیابی شد!")
        assertEquals(full, contents())
    }

    @Test
    fun aPickedFileThatIsNotABackupIsRefusedAndTheOwnBackupStays() {
        runBlocking { seed() }
        showSettings()
        tap("settings_backup")
        awaitToast("پشتیبان‌گیری از تمامی اطلاعات با موفقیت انجام شد!")
        // Keeps the internal backup's bytes so they can be compared after the refused restore.
        val own = FullBackupHelper.getInternalBackupFile(app).readBytes()

        // The file has a .zip name but holds plain text.
        val notABackup = File(app.cacheDir, "notes.zip").apply { writeText("یادداشت معمولی، نه پشتیبان") }
        pickedUri = Uri.fromFile(notABackup)
        tap("settings_restore_file")
        awaitToast("خطا در بازیابی فایل پشتیبان انتخاب‌شده")
        // The refused restore must leave the internal backup unchanged, byte for byte.
        assertArrayEquals(own, FullBackupHelper.getInternalBackupFile(app).readBytes())
    }

    @Test
    fun savesAndClearsTheAiPersonalisation() {
        registeredUser(app, "set@vakil.ir")
        showSettings()
        composeRule.onNodeWithTag("settings_nickname").performTextInput("وکیل مریم")
        composeRule.onNodeWithTag("settings_occupation").performTextInput("وکیل پایه یک")
        tap("settings_save_profile")
        awaitToast("تنظیمات شخصی\u200cسازی در حساب کاربری شما ذخیره شد")
        val account = SupabaseStandIn.findUserByEmail("set@vakil.ir")!!
        assertEquals("وکیل مریم", account.metadata["ai_nickname"]!!.jsonPrimitive.content)
        assertEquals("وکیل پایه یک", UserProfileManager(app).occupation)

        // The clear button is tapped only once it reports enabled; the wait allows up to 15 s.
        composeRule.waitUntil(15_000) { composeRule.onAllNodes(hasTestTag("settings_clear_profile") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("settings_clear_profile")
        awaitToast("اطلاعات شخصی\u200cسازی پاک شد")
        assertEquals("", UserProfileManager(app).nickname)
        assertEquals("", account.metadata["ai_nickname"]!!.jsonPrimitive.content)
    }

    @Test
    fun opensAboutFromSettings() {
        showSettings()
        tap("about_vakilino_row")
        composeRule.onNodeWithTag("about_vakilino_screen").assertExists()
        composeRule.onNodeWithTag("about_team_wheel").assertExists()
    }
}
