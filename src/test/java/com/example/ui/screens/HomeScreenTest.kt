/*
 * Robolectric tests for the home calendar screen and the separate add-event screen: they pick a
 * day two days ahead, create, edit and delete appointments through dialogs, and then check the
 * Room rows, the unique WorkManager reminder work, the posted notification, the paywall prompt and
 * voice-note playback. setUp installs a test WorkManager with a synchronous executor and grants
 * notification permission before it clears appointments, cases and limits. The helpers share a
 * single target date: at turns it into milliseconds at a given hour, cell names its calendar tag,
 * and pickDay brings that day into view and selects it. The changes counter records each
 * onSchedulesChanged call from the screen.
 */
package com.example.ui.screens

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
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
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.data.AppDatabase
import com.example.data.Appointment
import com.example.data.AppointmentDao
import com.example.data.LegalCase
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.data.User
import com.example.util.AppointmentReminderWorker
import com.example.util.JalaliCalendarHelper
import com.example.util.NotificationHelper
import java.util.Calendar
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

/**
 * Runs on SDK 35, where posting notifications needs a granted permission.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HomeScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val composeRule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The activity is registered before the compose rule starts it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComponentActivityRegistered(app)).around(composeRule)

    private lateinit var dao: AppointmentDao
    private lateinit var limits: SubscriptionLimitManager
    /**
     * Counts onSchedulesChanged calls: tests expect 1 after an add, and 2 after an edit followed
     * by a delete.
     */
    private var changes = 0
    private val user = User(fullName = "وکیل آزمایشی", phoneNumber = "09120000000", email = "home@example.com", passwordHash = "")
    /**
     * Used only to tell whether the target day lies in the next month.
     */
    private val today = jalaliOf(System.currentTimeMillis())
    // Two days ahead (perhaps in the next month), so the reminders lie ahead.
    private val target = jalaliOf(System.currentTimeMillis() + 2 * 24 * 3_600_000L)
    /**
     * Built from the target date; for example, year 1404, month 3, day 7 gives
     * calendar_day_1404_3_7.
     */
    private val cell = "calendar_day_${target.year}_${target.month}_${target.day}"

    @Before
    fun setUp() = runBlocking {
        // The synchronous executor runs WorkManager's own bookkeeping inline, so enqueued work can
        // be queried at once.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Granted so that the reminder worker is able to post its notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val db = AppDatabase.getDatabase(app)
        dao = db.appointmentDao()
        // Each appointment and then each case is deleted, so counts and single() start from an
        // empty database.
        dao.getAllAppointmentsList().forEach { dao.deleteAppointment(it) }
        db.caseDao().getAllCasesList().forEach { db.caseDao().deleteCaseById(it.id) }
        limits = SubscriptionLimitManager.getInstance(app)
        // Resets the free quota, so the paywall test gets its full allowance.
        limits.clearAllLimits()
    }

    private fun showHome() = composeRule.setContent {
        // The four other callbacks do nothing; only onSchedulesChanged is counted.
        HomeScreen(user, {}, {}, {}, {}, onSchedulesChanged = { changes++ })
    }

    /**
     * Waiting for idle on each poll lets pending recompositions and effects finish before the
     * suspending check runs.
     */
    private fun waitFor(check: suspend () -> Boolean) = composeRule.waitUntil(5_000) {
        composeRule.waitForIdle()
        runBlocking { check() }
    }

    // The day's list lies below the calendar, so the row is scrolled into view (it comes from a Room flow).
    private fun waitForText(text: String) = composeRule.waitUntil(5_000) {
        // Scrolling throws while no matching row exists, so a failure only means that the poll
        // tries again.
        runCatching { composeRule.onNodeWithTag("home_list").performScrollToNode(hasText(text)) }.isSuccess
    }

    /**
     * Turns the target Jalali date into a Gregorian Calendar and sets its hour, so at(10) is 10
     * o'clock on the target day.
     */
    private fun at(hour: Int) = JalaliCalendarHelper.jalaliToGregorian(target.year, target.month, target.day).apply {
        set(Calendar.HOUR_OF_DAY, hour)
    }.timeInMillis

    private fun insert(title: String, voice: String? = null): Appointment = runBlocking {
        // Runs from 10 to 11 on the target day with the reminder on.
        val a = Appointment(title = title, location = "شعبه ۱", notes = "", startTime = at(10), endTime = at(11), reminderEnabled = true, voiceNotePath = voice)
        // insertAppointment returns the new row id, which is copied in, so callers get the stored
        // id.
        a.copy(id = dao.insertAppointment(a))
    }

    private fun pickDay() {
        // Two days ahead is at most one month ahead, so one press of the next-month button is
        // enough.
        if (target.month != today.month) composeRule.onNodeWithTag("calendar_next_month_btn").performSemanticsAction(SemanticsActions.OnClick)
        // Waits for the cell to compose after the possible month change before scrolling to it.
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(hasTestTagOf(cell)).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithTag("home_list").performScrollToNode(hasTestTagOf(cell))
        // Through the click action, as the add button floats over the list and may cover the cell.
        composeRule.onNodeWithTag(cell).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Wraps hasTestTag so that it can be combined with other matchers using and.
     */
    private fun hasTestTagOf(tag: String) = androidx.compose.ui.test.hasTestTag(tag)

    /**
     * Types a title and a location, replaces the default start with 10:30, saves, and waits until
     * the dialog has closed.
     */
    private fun fillDialog(title: String) {
        composeRule.onNodeWithTag("event_title").performTextInput(title)
        composeRule.onNodeWithTag("event_location").performTextInput("دادگاه عمومی")
        composeRule.onNodeWithTag("event_start").performTextClearance()
        composeRule.onNodeWithTag("event_start").performTextInput("10:30")
        composeRule.onNodeWithTag("event_save").performClick()
        waitForDialogToClose()
    }

    // saveEvent closes the dialog only after the insert and the reminders, so a click before that lands in between.
    private fun waitForDialogToClose() = composeRule.waitUntil(5_000) {
        // The dialog is closed once no title field remains in the tree.
        composeRule.onAllNodes(hasTestTagOf("event_title")).fetchSemanticsNodes().isEmpty()
    }

    /**
     * Looks up the unique work named by the appointment id and reminder type; get() blocks until
     * WorkManager answers.
     */
    private fun work(id: Long, type: String): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationHelper.reminderWorkName(id, type)).get()

    @Test
    fun addAppointmentWithReminderForChosenDayEnqueuesAndPostsIt() {
        showHome()
        pickDay()
        composeRule.onNodeWithTag("home_add_event").performClick()
        fillDialog("جلسه دادرسی")
        // Waits for both the stored row and one callback call from the screen.
        waitFor { dao.getAllAppointmentsList().size == 1 && changes == 1 }
        val saved = runBlocking { dao.getAllAppointmentsList() }.single()
        assertEquals("دادگاه عمومی", saved.location)
        assertTrue(saved.reminderEnabled)
        // 10:30 was typed, so the start is at(10) plus 30 × 60,000 ms.
        assertEquals(at(10) + 30 * 60_000L, saved.startTime)

        // The day shows the appointment and its calendar cell has the event dot.
        waitForText("جلسه دادرسی")
        // Matches the target cell only while its content description contains the event marker.
        val dotted = hasTestTagOf(cell) and hasContentDescription("دارای رویداد", substring = true)
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(dotted).fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNode(dotted).assertExists()

        // Exactly one at-start reminder is queued, and it waits on its initial delay.
        val atStart = work(saved.id, AppointmentReminderWorker.TYPE_AT_START_TIME).single()
        assertEquals(WorkInfo.State.ENQUEUED, atStart.state)
        // The test driver marks the delay as over, so the work becomes eligible to run now.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(atStart.id)
        // The CoroutineWorker runs off the test thread; the work ends once it has posted.
        waitFor { work(saved.id, AppointmentReminderWorker.TYPE_AT_START_TIME).single().state == WorkInfo.State.SUCCEEDED }
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // Only the released at-start work has posted, so a single notification is present.
        assertEquals(1, posted.size)
        assertEquals("⏰ زمان قرار ملاقات: جلسه دادرسی", shadowOf(posted[0]).contentTitle.toString())
        assertEquals(AppointmentReminderWorker.CHANNEL_ID, posted[0].channelId)
    }

    @Test
    fun emptyTitleIsRefusedAndThirdFreeAppointmentHitsPaywall() {
        showHome()
        composeRule.onNodeWithTag("home_add_event").performClick()
        // Saving with an empty title must store nothing and leave the dialog open.
        composeRule.onNodeWithTag("event_save").performClick()
        composeRule.waitForIdle()
        assertEquals(0, runBlocking { dao.getAllAppointmentsList() }.size)
        composeRule.onNodeWithTag("event_title").assertExists()

        fillDialog("اول")
        // The first two saves are allowed for a free user.
        waitFor { dao.getAllAppointmentsList().size == 1 }
        composeRule.onNodeWithTag("home_add_event").performClick()
        fillDialog("دوم")
        waitFor { dao.getAllAppointmentsList().size == 2 }
        composeRule.onNodeWithTag("home_add_event").performClick()
        composeRule.waitForIdle()
        // The third press of the add button sets the calendar prompt instead of opening the
        // dialog, whose heading is absent.
        assertEquals(RestrictedFeature.CALENDAR_EVENTS, limits.activeLimitPrompt.value)
        assertEquals(0, composeRule.onAllNodesWithText("ثبت قرار ملاقات / یادآوری جدید").fetchSemanticsNodes().size)
    }

    @Test
    fun editThenDeleteCancelsTheReminderWork() {
        val a = insert("جلسه قدیم")
        // insert() writes the row directly, so its reminders are scheduled here, as the screen
        // would.
        NotificationHelper.scheduleAppointmentReminders(app, a)
        showHome()
        pickDay()
        waitForText("جلسه قدیم")
        composeRule.onNodeWithContentDescription("ویرایش قرار ملاقات").performClick()
        composeRule.onNodeWithTag("event_title").performTextClearance()
        composeRule.onNodeWithTag("event_title").performTextInput("جلسه تازه")
        composeRule.onNodeWithTag("event_save").performClick()
        waitForDialogToClose()
        // The row keeps its id and takes the new title.
        waitFor { dao.getAppointmentById(a.id)?.title == "جلسه تازه" }
        // Editing updates the existing row and adds no new one.
        assertEquals(1, runBlocking { dao.getAllAppointmentsList() }.size)

        waitForText("جلسه تازه")
        composeRule.onNodeWithContentDescription("حذف رویداد").performClick()
        // insert() bypassed the screen, so the edit and the delete are its two callback calls.
        waitFor { dao.getAllAppointmentsList().isEmpty() && changes == 2 }
        // Both reminder kinds for the row must be cancelled by the delete.
        assertEquals(WorkInfo.State.CANCELLED, work(a.id, AppointmentReminderWorker.TYPE_AT_START_TIME).single().state)
        assertEquals(WorkInfo.State.CANCELLED, work(a.id, AppointmentReminderWorker.TYPE_ONE_DAY_BEFORE).single().state)
    }

    @Test
    fun addEventScreenSavesAppointmentLinkedToCase() {
        // A case is stored first, so that the picker offers it.
        val caseId = runBlocking {
            AppDatabase.getDatabase(app).caseDao().insertCase(
                LegalCase(title = "پرونده ملکی", clientName = "موکل", opposingParty = "", description = "", filingDate = "1403/01/01", currentStatus = "در جریان")
            )
        }
        var saved = false
        // The add-event screen opens on the target date, and onSaved flips the local flag.
        composeRule.setContent { AddEventScreen(target.year, target.month, target.day, onBack = {}, onSaved = { saved = true }) }
        composeRule.onNodeWithTag("add_event_title").performTextInput("جلسه کارشناسی")
        composeRule.onNodeWithTag("add_event_court").performTextInput("شعبه ۱۰۱")
        composeRule.onNodeWithTag("add_event_case").performClick()
        // Each case in the picker has a tag ending in its id.
        composeRule.onNodeWithTag("add_event_case_$caseId").performClick()
        // The save button is scrolled into view before it is clicked.
        composeRule.onNodeWithTag("add_event_save").performScrollTo().performClick()
        waitFor { saved }
        val stored = runBlocking { dao.getAllAppointmentsList() }.single()
        assertEquals(caseId, stored.caseId)
        assertEquals("پرونده ملکی", stored.caseTitle)
        // No start time was typed, so the start is 9 o'clock on the target day.
        assertEquals(at(9), stored.startTime)
        // Saving from this screen queues the at-start reminder as well.
        assertEquals(WorkInfo.State.ENQUEUED, work(stored.id, AppointmentReminderWorker.TYPE_AT_START_TIME).single().state)
    }

    @Test
    fun savedVoiceNotePlays() {
        // Sixteen zero bytes are written, so the path exists on disk.
        val file = java.io.File(app.filesDir, "appointment_voice_test.3gp").apply { writeBytes(ByteArray(16)) }
        // Registers the path with Robolectric's shadow player as media lasting 2,000 ms with no
        // preparation delay, so the player accepts it.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
            org.robolectric.shadows.util.DataSource.toDataSource(file.absolutePath),
            org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2_000, 0)
        )
        val a = insert("جلسه با یادداشت", voice = file.absolutePath)
        showHome()
        pickDay()
        waitForText("جلسه با یادداشت")
        // Opens the appointment's details through its row tag.
        composeRule.onNodeWithTag("appointment_${a.id}").performSemanticsAction(SemanticsActions.OnClick)
        composeRule.onNodeWithTag("details_play").performClick()
        // The stop label shows that playback has started.
        composeRule.waitUntil(5_000) { composeRule.onAllNodesWithText("توقف یادداشت صوتی").fetchSemanticsNodes().isNotEmpty() }
    }
}
