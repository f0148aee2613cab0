/*
 * Home screen that shows a Jalali month calendar and the appointments of the chosen day, and lets
 * the user add, edit, delete and play voice notes on them. Appointments come from AppointmentDao
 * as two flows: all rows, used to mark days with events and to count against the free limit, and a
 * range query for the selected day. HomeScreen owns one set of editor states. openEditor fills
 * them, AppointmentEditorDialog edits them in place, and the save lambda reads them back; new
 * entries go to saveEvent and existing ones to updateAppointmentAndNotify. One player slot plus
 * playingPath tracks which voice note is playing. Helpers turn epoch times into Jalali dates and
 * Persian-digit clock text and parse typed times.
 */
package com.example.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import coil.compose.SubcomposeAsyncImage
import com.example.data.AppDatabase
import com.example.data.Appointment
import com.example.data.AppointmentDao
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.data.User
import com.example.ui.components.CustomJalaliCalendarView
import com.example.ui.theme.GoldAccent
import com.example.ui.theme.TealAccent
import com.example.util.AppointmentReminderWorker
import com.example.util.AudioHelper
import com.example.util.JalaliCalendarHelper
import com.example.util.NotificationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.Calendar

/**
 * The day query spans dayStart to dayStart + DAY_MILLIS - 1; a start of 0 gives the range
 * 0..86,399,999.
 */
private const val DAY_MILLIS = 24L * 60 * 60 * 1000

/** Jalali (year, month, day) of an epoch time in the default time zone. */
internal fun jalaliOf(epochMillis: Long): JalaliCalendarHelper.JalaliDate {
    // Calendar.MONTH is zero-based, so January arrives as 0 and is passed on as 1; the year and
    // day are read unchanged.
    val cal = Calendar.getInstance().apply { timeInMillis = epochMillis }
    return JalaliCalendarHelper.gregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
}

/**
 * The time is read as a 24-hour HOUR_OF_DAY value and padded to two digits, so 9:05 pm becomes
 * "21:05" before its digits are turned into Persian ones.
 */
internal fun formatTime(epochMillis: Long): String {
    val cal = Calendar.getInstance().apply { timeInMillis = epochMillis }
    return AppointmentReminderWorker.toPersianDigits(
        "%02d:%02d".format(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
    )
}

/** "HH:mm" (Latin or Persian digits) into the two states; false when it is no valid time. */
internal fun parseTimeInto(text: String, hour: MutableState<Int>, minute: MutableState<Int>): Boolean {
    // Each Persian digit ۰ to ۹ is mapped to '0' to '9' by its offset from '۰', so "۰۹:۳۰" becomes
    // "09:30"; every other character passes through unchanged.
    val latin = text.trim().map { if (it in '۰'..'۹') '0' + (it - '۰') else it }.joinToString("")
    val parts = latin.split(':')
    // A missing or non-numeric hour returns false before either state is touched.
    val h = parts.getOrNull(0)?.toIntOrNull() ?: return false
    // Without a colon the minute defaults to 0, so "9" parses as 09:00, while an empty minute
    // part, as in "9:", fails.
    val m = (if (parts.size > 1) parts[1].toIntOrNull() else 0) ?: return false
    // The states are written only after every check passes. "24:00" and "1:2:3" return false and
    // leave the old values, while "9:5" sets 9 and 5.
    if (parts.size > 2 || h !in 0..23 || m !in 0..59) return false
    hour.value = h
    minute.value = m
    return true
}

/** Android 13+ asks for the notification permission before the first reminder is scheduled. */
@Composable
internal fun rememberNotificationPermissionRequest(): () -> Unit {
    // The returned lambda checks the permission on every call, so once it has been granted, later
    // calls do nothing; below API 33 it never asks.
    val context = LocalContext.current
    // The result callback is empty, so a caller that triggers the request carries on without
    // waiting for the user's answer.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    return {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()

/**
 * onSchedulesChanged is called after each add, update or delete made from this screen, and
 * onOpenDrawer does nothing unless the caller passes a handler.
 */
@Composable
fun HomeScreen(
    currentUser: User,
    onOpenProfile: () -> Unit,
    onOpenCases: () -> Unit,
    onLogout: () -> Unit,
    onOpenAdminPanel: () -> Unit,
    onSchedulesChanged: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenDrawer: () -> Unit = {}
) {
    val context = LocalContext.current
    // Launched blocks run on the main dispatcher, so the state writes and the Toast shown in
    // updateAppointmentAndNotify happen on the UI thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val appointmentDao: AppointmentDao = remember { AppDatabase.getDatabase(context).appointmentDao() }
    val limitManager = remember { SubscriptionLimitManager.getInstance(context) }
    val requestNotificationPermission = rememberNotificationPermissionRequest()

    // today is computed once, when the screen enters composition, and is not refreshed while it
    // stays there; it seeds the selected date.
    val today = remember { jalaliOf(System.currentTimeMillis()) }
    val selectedYear = remember { mutableStateOf(today.year) }
    val selectedMonth = remember { mutableStateOf(today.month) }
    val selectedDay = remember { mutableStateOf(today.day) }

    // Until the DAO's first emission the list is empty, so the day markers and the free-limit
    // count start at zero.
    val allAppointments by appointmentDao.getAllAppointments().collectAsState(initial = emptyList())
    // jalaliToGregorian gives a Calendar for the selected day; this runs again only when the year,
    // month or day changes.
    val dayStart = remember(selectedYear.value, selectedMonth.value, selectedDay.value) {
        JalaliCalendarHelper.jalaliToGregorian(selectedYear.value, selectedMonth.value, selectedDay.value).timeInMillis
    }
    // remember(dayStart) keeps the same Flow across recompositions. Without it, every
    // recomposition would build a new query and restart the collection from the empty initial
    // list.
    val dayAppointments by remember(dayStart) { appointmentDao.getAppointmentsForDay(dayStart, dayStart + DAY_MILLIS - 1) }
        .collectAsState(initial = emptyList())
    // All start times are turned into Jalali dates once per new list, not on every provider call.
    val eventDates = remember(allAppointments) { allAppointments.map { jalaliOf(it.startTime) } }
    // For a Jalali year and month the provider returns the day numbers that have at least one
    // appointment; duplicates merge in the set, so two entries on the 5th and one on the 12th give
    // {5, 12}.
    val eventsProvider: (Int, Int) -> Set<Int> = remember(eventDates) {
        { y, m -> eventDates.filter { it.year == y && it.month == m }.map { it.day }.toSet() }
    }

    // Add/edit dialog state (shared with saveEvent)
    val showAddEventDialog = remember { mutableStateOf(false) }
    // null tells the save lambda to create a new appointment; any other value is the appointment
    // being edited.
    val editing = remember { mutableStateOf<Appointment?>(null) }
    val eventTitle = remember { mutableStateOf("") }
    val eventLocation = remember { mutableStateOf("") }
    val eventNotes = remember { mutableStateOf("") }
    // Default times of 9:00 to 10:00, the same values openEditor resets to for a new appointment.
    val eventHour = remember { mutableStateOf(9) }
    val eventMinute = remember { mutableStateOf(0) }
    val endEventHour = remember { mutableStateOf(10) }
    val endEventMinute = remember { mutableStateOf(0) }
    val isNotificationEnabled = remember { mutableStateOf(true) }
    // Absolute path of the recorded voice note file, or null when the appointment has none.
    val voiceNotePath = remember { mutableStateOf<String?>(null) }

    // While it is non-null, the details dialog for that appointment is shown.
    var detailsOf by remember { mutableStateOf<Appointment?>(null) }
    // When this is true, the whole screen is replaced by AddEventScreen through the early return
    // below.
    var addEventScreenOpen by remember { mutableStateOf(false) }
    // A single player slot shared by the cards and the details dialog, so only one voice note
    // plays at a time; it is handed to ActivePlayerDisposer when the screen leaves composition.
    val activePlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    var playingPath by remember { mutableStateOf<String?>(null) }
    DisposableEffect(Unit) { ActivePlayerDisposer(activePlayer) }

    // Anything already playing is stopped first. Tapping the playing note again just clears
    // playingPath, and tapping another note switches to it; with A playing, a tap on B stops A and
    // starts B, and a second tap on B stops it.
    fun togglePlayback(path: String) {
        AudioHelper.stopPlayback(activePlayer.value)
        activePlayer.value = null
        if (playingPath == path) {
            playingPath = null
            return
        }
        // On completion both the slot and playingPath are cleared, so the icon goes back to play.
        val player = AudioHelper.playAudio(File(path)) {
            activePlayer.value = null
            playingPath = null
        }
        // When playAudio returns null, a toast is shown and playingPath stays null, so no card
        // shows the stop icon.
        if (player == null) toast(context, "فایل صوتی قابل پخش نیست")
        activePlayer.value = player
        playingPath = player?.let { path }
    }

    // A free user may hold CALENDAR_EVENTS.maxFreeUses appointments; beyond that the paywall is named.
    fun canAddEvent(): Boolean {
        // The count is the size of the list collected so far. This check only decides whether the
        // editor opens; the new-appointment save path calls tryConsumeFeature again with the count
        // at that moment.
        val allowed = limitManager.canAccessFeature(RestrictedFeature.CALENDAR_EVENTS, existingCount = allAppointments.size)
        if (!allowed) limitManager.requestUpgradePrompt(RestrictedFeature.CALENDAR_EVENTS)
        return allowed
    }

    // Every editor field is set before showAddEventDialog turns true. This order matters because
    // AppointmentEditorDialog seeds its time text from these states only when it enters
    // composition.
    fun openEditor(appointment: Appointment?) {
        editing.value = appointment
        eventTitle.value = appointment?.title.orEmpty()
        eventLocation.value = appointment?.location.orEmpty()
        eventNotes.value = appointment?.notes.orEmpty()
        voiceNotePath.value = appointment?.voiceNotePath
        if (appointment != null) {
            // Only the hour and minute are taken, in the default time zone;
            // updateAppointmentAndNotify later keeps the original date.
            val start = Calendar.getInstance().apply { timeInMillis = appointment.startTime }
            val end = Calendar.getInstance().apply { timeInMillis = appointment.endTime }
            eventHour.value = start.get(Calendar.HOUR_OF_DAY); eventMinute.value = start.get(Calendar.MINUTE)
            endEventHour.value = end.get(Calendar.HOUR_OF_DAY); endEventMinute.value = end.get(Calendar.MINUTE)
            isNotificationEnabled.value = appointment.reminderEnabled
        } else {
            eventHour.value = 9; eventMinute.value = 0
            endEventHour.value = 10; endEventMinute.value = 0
            isNotificationEnabled.value = true
        }
        showAddEventDialog.value = true
    }

    // While this screen is open, nothing below is composed, not even the dialogs; it gets the
    // selected date and reports back through onBack or onSaved.
    if (addEventScreenOpen) {
        AddEventScreen(
            year = selectedYear.value,
            month = selectedMonth.value,
            day = selectedDay.value,
            onBack = { addEventScreenOpen = false },
            onSaved = {
                addEventScreenOpen = false
                onSchedulesChanged()
            }
        )
        return
    }

    Box(modifier = modifier.fillMaxSize().testTag("home_screen")) {
        // The 140dp bottom padding lets the last card scroll clear of the floating button, which
        // sits 110dp up from the bottom.
        LazyColumn(
            modifier = Modifier.fillMaxSize().testTag("home_list"),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 140.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onOpenDrawer, content = ComposableSingletons_HomeScreenKt.menuIcon)
                    Text(
                        text = currentUser.fullName.ifBlank { "کاربر وکیلینو" },
                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onBackground
                    )
                    // produceState runs the load again whenever currentUser changes, and its value
                    // stays null until the first load finishes.
                    val photoPath by produceState<String?>(null, currentUser) { value = loadProfilePhotoPath(context, currentUser) }
                    SubcomposeAsyncImage(
                        model = photoPath?.let { File(it) },
                        contentDescription = "تصویر پروفایل",
                        modifier = Modifier.size(44.dp).clip(CircleShape).background(Color(0xFF1E1E24))
                            .clickable(onClick = onOpenProfile),
                        contentScale = ContentScale.Crop,
                        loading = ComposableSingletons_HomeScreenKt.loadingIndicator
                    )
                }
            }
            item {
                // daysWithEvents covers the selected month, and eventsProvider lets the calendar
                // ask about any other month it shows.
                CustomJalaliCalendarView(
                    year = selectedYear.value,
                    month = selectedMonth.value,
                    day = selectedDay.value,
                    onDaySelected = { y, m, d ->
                        selectedYear.value = y; selectedMonth.value = m; selectedDay.value = d
                    },
                    daysWithEvents = eventsProvider(selectedYear.value, selectedMonth.value),
                    eventsProvider = eventsProvider
                )
            }
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The heading is built with Latin digits and then converted, so the day and
                    // year come out in Persian digits.
                    Text(
                        text = AppointmentReminderWorker.toPersianDigits(
                            "قرارهای ${selectedDay.value} ${JalaliCalendarHelper.getMonthName(selectedMonth.value)} ${selectedYear.value}"
                        ),
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        color = GoldAccent
                    )
                    // This button opens the full AddEventScreen rather than the dialog, with the
                    // same canAddEvent gate as the floating button.
                    IconButton(
                        onClick = { if (canAddEvent()) addEventScreenOpen = true },
                        modifier = Modifier.testTag("home_add_event_screen")
                    ) {
                        Icon(Icons.Default.Add, contentDescription = "افزودن رویداد برای این روز", tint = TealAccent)
                    }
                }
            }
            if (dayAppointments.isEmpty()) {
                item { ComposableSingletons_HomeScreenKt.bodySmallText() }
            } else {
                // Keying by id lets LazyColumn keep each card's identity when rows are inserted or
                // removed.
                items(dayAppointments, key = { it.id }) { appointment ->
                    AppointmentCard(
                        appointment = appointment,
                        playing = playingPath != null && playingPath == appointment.voiceNotePath,
                        onClick = { detailsOf = appointment },
                        onPlay = { appointment.voiceNotePath?.let { togglePlayback(it) } },
                        onEdit = { openEditor(appointment) },
                        onDelete = {
                            scope.launch {
                                // onSchedulesChanged runs only after the delete suspend call
                                // returns.
                                deleteAppointmentAndNotify(context, appointment, appointmentDao)
                                onSchedulesChanged()
                            }
                        }
                    )
                }
            }
        }

        FloatingActionButton(
            onClick = { if (canAddEvent()) openEditor(null) },
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 20.dp, bottom = 110.dp).testTag("home_add_event"),
            containerColor = TealAccent
        ) {
            Icon(Icons.Default.Add, contentDescription = "ثبت قرار ملاقات", tint = Color.White)
        }
    }

    if (showAddEventDialog.value) {
        AppointmentEditorDialog(
            title = eventTitle,
            location = eventLocation,
            notes = eventNotes,
            startHour = eventHour,
            startMinute = eventMinute,
            endHour = endEventHour,
            endMinute = endEventMinute,
            reminder = isNotificationEnabled,
            voiceNotePath = voiceNotePath,
            onDismiss = {
                showAddEventDialog.value = false
                editing.value = null
            },
            onSave = save@{
                // A blank title is rejected before any permission request or database work, and
                // the dialog stays open.
                if (eventTitle.value.isBlank()) {
                    toast(context, "عنوان رویداد را وارد کنید")
                    return@save
                }
                // The notification permission is asked for here, but the save does not wait for
                // the answer.
                if (isNotificationEnabled.value) requestNotificationPermission()
                // The edited appointment is captured before launching, so the branch is fixed even
                // if editing changes while the coroutine runs.
                val old = editing.value
                scope.launch {
                    if (old == null) {
                        // When the limit refuses a new appointment, the dialog closes, nothing is
                        // stored and onSchedulesChanged is skipped.
                        if (!limitManager.tryConsumeFeature(RestrictedFeature.CALENDAR_EVENTS, existingCount = allAppointments.size)) {
                            showAddEventDialog.value = false
                            return@launch
                        }
                        // This branch does not close the dialog or clear editing itself; it passes
                        // the state holders, including showAddEventDialog, on to saveEvent.
                        saveEvent(
                            appointmentDao, context, selectedYear, selectedMonth, selectedDay, eventHour, eventMinute,
                            endEventHour, endEventMinute, eventTitle, eventLocation, eventNotes, isNotificationEnabled,
                            voiceNotePath, showAddEventDialog
                        )
                    } else {
                        // The edit branch closes the dialog and clears editing only after the
                        // update call returns.
                        updateAppointmentAndNotify(
                            context, appointmentDao, old, eventTitle.value, eventLocation.value, eventNotes.value,
                            eventHour.value, eventMinute.value, endEventHour.value, endEventMinute.value,
                            isNotificationEnabled.value, voiceNotePath.value
                        )
                        showAddEventDialog.value = false
                        editing.value = null
                    }
                    // This runs after either branch completes, but not after the limit refusal
                    // above.
                    onSchedulesChanged()
                }
            }
        )
    }

    // onEdit closes the details first, so the details dialog and the editor never show together.
    detailsOf?.let { appointment ->
        AppointmentDetailsDialog(
            appointment = appointment,
            playing = playingPath != null && playingPath == appointment.voiceNotePath,
            onPlay = { appointment.voiceNotePath?.let { togglePlayback(it) } },
            onOpenCase = onOpenCases,
            onEdit = {
                detailsOf = null
                openEditor(appointment)
            },
            onClose = { detailsOf = null }
        )
    }
}

/** Keeps the appointment's date, sets the new fields and times, and re-plans its reminders. */
internal suspend fun updateAppointmentAndNotify(
    context: Context,
    appointmentDao: AppointmentDao,
    old: Appointment,
    title: String,
    location: String,
    notes: String,
    startHour: Int,
    startMinute: Int,
    endHour: Int,
    endMinute: Int,
    reminderEnabled: Boolean,
    voiceNotePath: String?
) {
    // Each time starts from old.startTime, so both land on the original start's calendar day and
    // keep its seconds and milliseconds; only the hour and minute are replaced.
    fun at(hour: Int, minute: Int) = Calendar.getInstance().apply {
        timeInMillis = old.startTime
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
    }.timeInMillis
    // copy keeps the id and every field not named here, such as caseTitle.
    val updated = old.copy(
        title = title, location = location, notes = notes,
        startTime = at(startHour, startMinute), endTime = at(endHour, endMinute),
        reminderEnabled = reminderEnabled, voiceNotePath = voiceNotePath
    )
    appointmentDao.updateAppointment(updated)
    // The existing reminders for this id are cancelled before new ones are planned, so reminders
    // for the old time do not fire next to the new ones.
    NotificationHelper.cancelNotification(context, updated.id)
    NotificationHelper.scheduleAppointmentReminders(context, updated)
    // Showing a Toast needs a thread with a Looper; HomeScreen calls this from its main-dispatcher
    // scope.
    Toast.makeText(context, "قرار ملاقات ویرایش شد", Toast.LENGTH_SHORT).show()
}

@Composable
private fun AppointmentCard(
    appointment: Appointment,
    playing: Boolean,
    onClick: () -> Unit,
    onPlay: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // Tapping anywhere on the card opens the details, while the trailing buttons handle play, edit
    // and delete.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).testTag("appointment_${appointment.id}"),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(appointment.title, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                Text(
                    "${formatTime(appointment.startTime)} - ${formatTime(appointment.endTime)}",
                    style = MaterialTheme.typography.bodySmall,
                    color = TealAccent
                )
                if (appointment.location.isNotBlank()) {
                    Text(appointment.location, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                }
            }
            // The play button appears only when the appointment has a voice note path.
            if (appointment.voiceNotePath != null) {
                IconButton(onClick = onPlay) {
                    Icon(
                        if (playing) Icons.Default.Stop else Icons.Default.PlayArrow,
                        contentDescription = if (playing) "توقف یادداشت صوتی" else "پخش یادداشت صوتی",
                        tint = GoldAccent
                    )
                }
            }
            IconButton(onClick = onEdit, content = ComposableSingletons_HomeScreenKt.editIcon)
            IconButton(onClick = onDelete, content = ComposableSingletons_HomeScreenKt.deleteIcon)
        }
    }
}

/**
 * The text fields write straight into HomeScreen's states. The times are edited as free text and
 * copied back into the hour and minute states only when Save passes parseTimeInto.
 */
@Composable
private fun AppointmentEditorDialog(
    title: MutableState<String>,
    location: MutableState<String>,
    notes: MutableState<String>,
    startHour: MutableState<Int>,
    startMinute: MutableState<Int>,
    endHour: MutableState<Int>,
    endMinute: MutableState<Int>,
    reminder: MutableState<Boolean>,
    voiceNotePath: MutableState<String?>,
    onDismiss: () -> Unit,
    onSave: () -> Unit
) {
    val context = LocalContext.current
    // Seeded once from the states when the dialog enters composition and not synced again after
    // that.
    var startText by remember { mutableStateOf("%02d:%02d".format(startHour.value, startMinute.value)) }
    var endText by remember { mutableStateOf("%02d:%02d".format(endHour.value, endMinute.value)) }
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val pendingFile = remember { mutableStateOf<File?>(null) }
    val previewPlayer = remember { mutableStateOf<MediaPlayer?>(null) }

    fun startRecording() {
        // Each recording gets a new file in the app's files directory, named after the current
        // millisecond.
        val file = File(context.filesDir, "appointment_voice_${System.currentTimeMillis()}.3gp")
        val started = AudioHelper.startRecording(context, file)
        // pendingFile and recorder are set only when AudioHelper returns a recorder; on failure,
        // only a toast is shown.
        if (started == null) toast(context, "شروع ضبط ممکن نشد") else {
            pendingFile.value = file
            recorder.value = started
        }
    }
    // Once the permission is granted, recording starts straight away, without a second tap.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording() else toast(context, "برای ضبط صدا دسترسی میکروفون لازم است")
    }
    // The effect runs again with previewPlayer whenever the voice note path changes, and when the
    // dialog leaves composition.
    DisposableEffect(voiceNotePath.value) { PlayerDisposableEffect(previewPlayer) }
    // A recording still running when the dialog closes is stopped, but its path is not copied into
    // voiceNotePath, because only the stop button does that.
    DisposableEffect(Unit) { onDispose { recorder.value?.let { AudioHelper.stopRecording(it) } } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletons_HomeScreenKt.headerText,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title.value, { title.value = it }, label = ComposableSingletons_HomeScreenKt.eventTitleLabel,
                    modifier = Modifier.fillMaxWidth().testTag("event_title"), singleLine = true)
                OutlinedTextField(location.value, { location.value = it }, label = ComposableSingletons_HomeScreenKt.locationLabel,
                    modifier = Modifier.fillMaxWidth().testTag("event_location"), singleLine = true)
                OutlinedTextField(notes.value, { notes.value = it }, label = ComposableSingletons_HomeScreenKt.extraNoteLabel,
                    modifier = Modifier.fillMaxWidth().testTag("event_notes"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(startText, { startText = it }, label = ComposableSingletons_HomeScreenKt.startTimeLabel,
                        modifier = Modifier.weight(1f).testTag("event_start"), singleLine = true)
                    OutlinedTextField(endText, { endText = it }, label = ComposableSingletons_HomeScreenKt.endTimeLabel,
                        modifier = Modifier.weight(1f).testTag("event_end"), singleLine = true)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("یادآوری (یک روز قبل و هنگام شروع)", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    Switch(checked = reminder.value, onCheckedChange = { reminder.value = it }, modifier = Modifier.testTag("event_reminder"))
                }
                val path = voiceNotePath.value
                // Three states in order of priority: recording in progress, a recorded note
                // present, or nothing recorded yet.
                when {
                    recorder.value != null -> Button(
                        onClick = {
                            AudioHelper.stopRecording(recorder.value)
                            recorder.value = null
                            voiceNotePath.value = pendingFile.value?.absolutePath
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Color.Red.copy(alpha = 0.8f))
                    ) {
                        Icon(Icons.Default.Stop, contentDescription = null, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("توقف ضبط")
                    }
                    path != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("یادداشت صوتی ضبط شد", modifier = Modifier.weight(1f), color = TealAccent, style = MaterialTheme.typography.bodySmall)
                        // Any earlier preview is stopped before a new one starts, and the
                        // completion callback clears the slot.
                        IconButton(onClick = {
                            AudioHelper.stopPlayback(previewPlayer.value)
                            previewPlayer.value = AudioHelper.playAudio(File(path)) { previewPlayer.value = null }
                        }) { Icon(Icons.Default.PlayArrow, contentDescription = "پخش یادداشت صوتی", tint = GoldAccent) }
                        // Delete only clears the path in the form; this code does not remove the
                        // file on disk.
                        TextButton(onClick = { voiceNotePath.value = null }) { Text("حذف", color = Color.Red.copy(alpha = 0.7f)) }
                    }
                    else -> OutlinedButton(
                        onClick = {
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                                startRecording() else micPermission.launch(Manifest.permission.RECORD_AUDIO)
                        },
                        content = ComposableSingletons_HomeScreenKt.micButtonContent
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!parseTimeInto(startText, startHour, startMinute) || !parseTimeInto(endText, endHour, endMinute)) {
                        toast(context, "ساعت را به شکل ۰۹:۳۰ وارد کنید")
                    } else onSave()
                },
                modifier = Modifier.testTag("event_save")
            ) { Text("ذخیره", color = TealAccent, fontWeight = FontWeight.Bold) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("انصراف") } }
    )
}

@Composable
private fun AppointmentDetailsDialog(
    appointment: Appointment,
    playing: Boolean,
    onPlay: () -> Unit,
    onOpenCase: () -> Unit,
    onEdit: () -> Unit,
    onClose: () -> Unit
) {
    // The date comes from the start time alone and is shown next to both clock times.
    val date = jalaliOf(appointment.startTime)
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(appointment.title, fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(AppointmentReminderWorker.toPersianDigits("$date، ${formatTime(appointment.startTime)} تا ${formatTime(appointment.endTime)}"))
                if (appointment.location.isNotBlank()) Text("مکان: ${appointment.location}")
                if (appointment.notes.isNotBlank()) Text(appointment.notes)
                // The case link appears only when caseTitle is set, and onOpenCase takes no
                // argument, so the appointment's case is not passed on.
                appointment.caseTitle?.let {
                    Text("پرونده: $it", color = GoldAccent, modifier = Modifier.clickable(onClick = onOpenCase))
                }
                Text(if (appointment.reminderEnabled) "یادآوری: فعال" else "یادآوری: غیرفعال", style = MaterialTheme.typography.bodySmall)
                if (appointment.voiceNotePath != null) {
                    // Play and stop use the same togglePlayback as the cards, so the icon here and
                    // on the card stay in step.
                    OutlinedButton(onClick = onPlay, modifier = Modifier.testTag("details_play")) {
                        Icon(if (playing) Icons.Default.Stop else Icons.Default.PlayArrow, contentDescription = null, tint = GoldAccent)
                        Spacer(Modifier.width(6.dp))
                        Text(if (playing) "توقف یادداشت صوتی" else "پخش یادداشت صوتی")
                    }
                }
            }
        },
        confirmButton = { OutlinedButton(onClick = onEdit, content = ComposableSingletons_HomeScreenKt.editButtonContent) },
        dismissButton = {
            Button(onClick = onClose, colors = ButtonDefaults.buttonColors(containerColor = TealAccent), content = ComposableSingletons_HomeScreenKt.closeDetailsText)
        }
    )
}
