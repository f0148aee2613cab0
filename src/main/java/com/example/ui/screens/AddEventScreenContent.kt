/*
 * Provides the new-appointment screen. The user enters a title, place, start and end times, an
 * optional linked case, notes and a reminder switch, picks a Jalali date in a dialog, and taps
 * save. The save button validates the title and both time strings, then launches saveAddEventForm
 * on a main-dispatcher scope. That function checks the calendar-event limit, turns the Jalali date
 * and times into epoch millis, inserts the row and schedules reminders. JalaliDateDialog lays out
 * its month and day grids through DateCells, and it writes the chosen date back to the screen's
 * selYear, selMonth and selDay states only on confirm.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.data.AppDatabase
import com.example.data.Appointment
import com.example.data.AppointmentDao
import com.example.data.LegalCase
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.TealAccent
import com.example.util.AppointmentReminderWorker
import com.example.util.JalaliCalendarHelper
import com.example.util.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * Saves a full-form appointment, linked to a case when one is picked, and plans its reminders.
 * Returns false when a free user's CALENDAR_EVENTS limit blocks it (the paywall prompt is raised).
 */
internal suspend fun saveAddEventForm(
    context: Context,
    appointmentDao: AppointmentDao,
    limitManager: SubscriptionLimitManager,
    year: Int,
    month: Int,
    day: Int,
    startHour: Int,
    startMinute: Int,
    endHour: Int,
    endMinute: Int,
    title: String,
    court: String,
    notes: String,
    reminderEnabled: Boolean,
    relatedCase: LegalCase?
): Boolean {
    // The limit is judged against the count of all stored appointments, read fresh on each save
    // and passed as existingCount.
    val existing = appointmentDao.getAllAppointmentsList().size
    if (!limitManager.tryConsumeFeature(RestrictedFeature.CALENDAR_EVENTS, existingCount = existing)) return false
    // jalaliToGregorian gives a Calendar for the chosen day, and the code below reads it only
    // through clones.
    val date = JalaliCalendarHelper.jalaliToGregorian(year, month, day)
    // Each call works on its own clone, so setting the start time does not alter the Calendar used
    // for the end time. Only hour and minute are set, and the other fields keep what the converted
    // date held. For example, a start of 9:30 and an end of 10:00 give two millis values 30
    // minutes apart on the same day.
    fun at(hour: Int, minute: Int) = (date.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }.timeInMillis
    // Text fields are trimmed before storing. caseId and caseTitle are both null when no case is
    // picked.
    val appointment = Appointment(
        title = title.trim(),
        location = court.trim(),
        notes = notes.trim(),
        startTime = at(startHour, startMinute),
        endTime = at(endHour, endMinute),
        reminderEnabled = reminderEnabled,
        caseId = relatedCase?.id,
        caseTitle = relatedCase?.title
    )
    // The id returned by the insert is copied into the appointment, so reminders are scheduled for
    // the stored row rather than for the unsaved object.
    val id = appointmentDao.insertAppointment(appointment)
    NotificationHelper.scheduleAppointmentReminders(context, appointment.copy(id = id))
    // The toast is shown from inside this suspend function, so callers must resume it on the main
    // thread, as AddEventScreen's scope does.
    Toast.makeText(context, "رویداد با موفقیت ذخیره شد ⏰", Toast.LENGTH_SHORT).show()
    return true
}

/**
 * Holds all form state locally. onSaved runs after a successful insert, and onBack runs both for
 * back navigation and when the limit blocks the save.
 */
@Composable
fun AddEventScreen(
    year: Int,
    month: Int,
    day: Int,
    onBack: () -> Unit,
    onSaved: () -> Unit,
    modifier: Modifier = Modifier
) {
    val s = `ComposableSingletons$AddEventScreenKt`
    val context = LocalContext.current
    // The main dispatcher keeps saveAddEventForm's toast, the isSaving reset and the navigation
    // calls after it on the UI thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val database = remember { AppDatabase.getDatabase(context) }
    val appointmentDao = remember { database.appointmentDao() }
    // The cases Flow is remembered once, so collectAsState keeps a single subscription. The list
    // starts empty until the first emission, so until then the dropdown shows the no-cases item.
    val cases by remember { database.caseDao().getAllCases() }.collectAsState(initial = emptyList())
    val limitManager = remember { SubscriptionLimitManager.getInstance(context) }
    val requestNotificationPermission = rememberNotificationPermissionRequest()

    var title by remember { mutableStateOf("") }
    var court by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // The time text fields and the hour/minute states are separate. In this screen the states are
    // written only by parseTimeInto at save time, and their initial 9:00 and 10:00 match the
    // default text.
    var startText by remember { mutableStateOf("09:00") }
    var endText by remember { mutableStateOf("10:00") }
    val startHour = remember { mutableStateOf(9) }
    val startMinute = remember { mutableStateOf(0) }
    val endHour = remember { mutableStateOf(10) }
    val endMinute = remember { mutableStateOf(0) }
    var reminder by remember { mutableStateOf(true) }
    var relatedCase by remember { mutableStateOf<LegalCase?>(null) }
    var casesMenuOpen by remember { mutableStateOf(false) }
    var showDateDialog by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    // The selected date starts from the year, month and day arguments. Because remember has no
    // keys, later changes to those arguments do not reset it.
    var selYear by remember { mutableIntStateOf(year) }
    var selMonth by remember { mutableIntStateOf(month) }
    var selDay by remember { mutableIntStateOf(day) }

    // Back press calls onBack directly and discards the form.
    BackHandler(onBack = onBack)

    Column(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState()).padding(16.dp).testTag("add_event_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = s.backIcon)
            Text("ثبت رویداد جدید", fontWeight = FontWeight.Bold, color = GoldAccent, style = MaterialTheme.typography.titleLarge)
        }
        OutlinedTextField(title, { title = it }, label = { Text("عنوان رویداد") }, placeholder = s.titlePlaceholder,
            modifier = Modifier.fillMaxWidth().testTag("add_event_title"), singleLine = true)
        OutlinedTextField(court, { court = it }, label = { Text("مکان ملاقات / دادگاه") }, placeholder = s.courtPlaceholder,
            leadingIcon = s.locationIcon, modifier = Modifier.fillMaxWidth().testTag("add_event_court"), singleLine = true)

        Box(Modifier.fillMaxWidth()) {
            // The field shows day, month name and year, with the digits passed through
            // toPersianDigits.
            OutlinedTextField(
                value = AppointmentReminderWorker.toPersianDigits("$selDay ${JalaliCalendarHelper.getMonthName(selMonth)} $selYear"),
                onValueChange = {}, readOnly = true, enabled = false, label = { Text("تاریخ رویداد") },
                modifier = Modifier.fillMaxWidth()
            )
            // The field above is disabled, so it ignores taps. This transparent Box of the same
            // size takes the click and opens the date dialog.
            Box(Modifier.matchParentSize().clickable { showDateDialog = true }.testTag("add_event_date"))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(startText, { startText = it }, label = { Text("ساعت شروع") },
                modifier = Modifier.weight(1f).testTag("add_event_start"), singleLine = true)
            OutlinedTextField(endText, { endText = it }, label = { Text("ساعت پایان") },
                modifier = Modifier.weight(1f).testTag("add_event_end"), singleLine = true)
        }

        Box(Modifier.fillMaxWidth()) {
            OutlinedTextField(
                value = relatedCase?.title ?: "",
                onValueChange = {}, readOnly = true, enabled = false,
                label = { Text("پرونده مرتبط") }, placeholder = s.noRelatedCaseText,
                leadingIcon = s.caseFolderIcon, trailingIcon = s.caseDropdownIcon,
                modifier = Modifier.fillMaxWidth()
            )
            // The same overlay approach lets the disabled case field open the dropdown.
            Box(Modifier.matchParentSize().clickable { casesMenuOpen = true }.testTag("add_event_case"))
            // The first item clears the link. When no cases are loaded, a disabled item is shown;
            // otherwise there is one item per case, tagged with its id for UI tests.
            DropdownMenu(expanded = casesMenuOpen, onDismissRequest = { casesMenuOpen = false }) {
                DropdownMenuItem(text = s.noRelatedCaseText, onClick = { relatedCase = null; casesMenuOpen = false })
                if (cases.isEmpty()) {
                    DropdownMenuItem(text = s.noCasesFoundText, onClick = {}, enabled = false)
                } else cases.forEach { legalCase ->
                    DropdownMenuItem(
                        text = { Text(legalCase.title) },
                        onClick = { relatedCase = legalCase; casesMenuOpen = false },
                        modifier = Modifier.testTag("add_event_case_${legalCase.id}")
                    )
                }
            }
        }

        OutlinedTextField(notes, { notes = it }, label = { Text("یادداشت اضافی") }, placeholder = s.notesPlaceholder,
            modifier = Modifier.fillMaxWidth().testTag("add_event_notes"), minLines = 3)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("یادآوری (یک روز قبل و هنگام شروع)", modifier = Modifier.weight(1f))
            Switch(checked = reminder, onCheckedChange = { reminder = it })
        }
        Button(
            onClick = {
                when {
                    title.isBlank() -> Toast.makeText(context, "عنوان رویداد را وارد کنید", Toast.LENGTH_SHORT).show()
                    !parseTimeInto(startText, startHour, startMinute) || !parseTimeInto(endText, endHour, endMinute) ->
                        Toast.makeText(context, "ساعت را به شکل ۰۹:۳۰ وارد کنید", Toast.LENGTH_SHORT).show()
                    else -> {
                        // Notification permission is requested only when reminders are on, and the
                        // save goes ahead without waiting for the answer.
                        if (reminder) requestNotificationPermission()
                        // isSaving disables the button until the coroutine ends, so repeated taps
                        // cannot start a second save.
                        isSaving = true
                        scope.launch {
                            // Hour and minute are read from the states that parseTimeInto has just
                            // filled.
                            val saved = saveAddEventForm(
                                context, appointmentDao, limitManager, selYear, selMonth, selDay, startHour.value,
                                startMinute.value, endHour.value, endMinute.value, title, court, notes, reminder, relatedCase
                            )
                            isSaving = false
                            // A false result means the limit blocked the save, so the screen
                            // leaves through onBack instead of onSaved.
                            if (saved) onSaved() else onBack()
                        }
                    }
                }
            },
            enabled = !isSaving,
            modifier = Modifier.fillMaxWidth().testTag("add_event_save"),
            colors = ButtonDefaults.buttonColors(containerColor = TealAccent)
        ) { Text("ذخیره رویداد", color = Color.White, fontWeight = FontWeight.Bold) }
    }

    // The dialog is seeded with the current selection. Only its confirm callback writes selYear,
    // selMonth and selDay, so cancelling keeps the old date.
    if (showDateDialog) {
        JalaliDateDialog(selYear, selMonth, selDay, onDismiss = { showDateDialog = false }) { y, m, d ->
            selYear = y; selMonth = m; selDay = d
            showDateDialog = false
        }
    }
}

/**
 * Lets the user step the year and pick a month and day, keeping the choice in local state until
 * confirm. The year, month and day arguments seed that state only on first composition.
 */
@Composable
private fun JalaliDateDialog(year: Int, month: Int, day: Int, onDismiss: () -> Unit, onConfirm: (Int, Int, Int) -> Unit) {
    val s = `ComposableSingletons$AddEventScreenKt`
    var y by remember { mutableIntStateOf(year) }
    var m by remember { mutableIntStateOf(month) }
    var d by remember { mutableIntStateOf(day) }
    // The day count is recomputed for the current y and m on each recomposition, and a chosen day
    // beyond it is clamped. For example, 31 becomes 30 when getJalaliMonthDays returns 30 for a
    // newly picked month.
    val monthDays = JalaliCalendarHelper.getJalaliMonthDays(y, m)
    if (d > monthDays) d = monthDays
    AlertDialog(
        onDismissRequest = onDismiss,
        title = s.datePickerTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Each year button steps the shown year by one, and the day grid follows
                    // through the recomputed monthDays.
                    IconButton(onClick = { y-- }, content = s.previousYearIcon)
                    Text(AppointmentReminderWorker.toPersianDigits("$y"), Modifier.weight(1f), textAlign = TextAlign.Center, fontWeight = FontWeight.Bold)
                    IconButton(onClick = { y++ }, content = s.nextYearIcon)
                }
                // Months appear as 12 cells in rows of four, labelled by getMonthName. Days appear
                // as cells 1 to monthDays in rows of seven.
                DateCells((1..12).toList(), columns = 4, selected = m, label = { JalaliCalendarHelper.getMonthName(it) }) { m = it }
                DateCells((1..monthDays).toList(), columns = 7, selected = d, label = { AppointmentReminderWorker.toPersianDigits("$it") }) { d = it }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(y, m, d) }, content = s.confirmDateText) },
        dismissButton = { TextButton(onClick = onDismiss, content = s.cancelDateText) }
    )
}

/**
 * Lays values out in rows of the given width, highlights the cell equal to selected, and calls
 * onPick with the tapped value.
 */
@Composable
private fun DateCells(values: List<Int>, columns: Int, selected: Int, label: (Int) -> String, onPick: (Int) -> Unit) {
    Column {
        values.chunked(columns).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                row.forEach { v ->
                    Box(
                        modifier = Modifier.weight(1f).padding(2.dp).clip(CircleShape)
                            .background(if (v == selected) TealAccent.copy(alpha = 0.3f) else Color.Transparent)
                            .clickable { onPick(v) }.padding(vertical = 6.dp),
                        contentAlignment = Alignment.Center
                    ) { Text(label(v), style = MaterialTheme.typography.bodySmall) }
                }
                // The last row is padded with empty weighted boxes so its cells keep the width of
                // full rows. For example, 30 days in rows of 7 leave a last row of 2 values plus 5
                // fillers, while 12 months in rows of 4 need none.
                repeat(columns - row.size) { Box(Modifier.weight(1f).size(1.dp)) }
            }
        }
    }
}
