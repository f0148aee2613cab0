/*
 * Shows the new-case form. Each form value lives in rememberSaveable state inside
 * CreateCase3DScreen, and that state is passed down to stateless helpers: CaseFormCard groups
 * fields into cards, CaseField edits text, and CaseDateField edits Jalali dates. The submit button
 * first asks SubscriptionLimitManager whether another case is allowed. It then marks the form as
 * submitting and launches saveNewCase on a main-thread scope, passing the values along with the
 * State holders it may update. HearingTimeDialog is shown only while showTimeDialog is true, and
 * its confirm callback is the only path that writes hearingTime.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.CaseDao
import com.example.data.LegalCase
import com.example.data.RestrictedFeature
import com.example.data.SubscriptionLimitManager
import com.example.ui.components.JalaliDatePickerDialog
import com.example.util.DateFnsJalali
import com.example.util.JalaliCalendarHelper
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Accent color for titles, borders, chips, icons and the submit button throughout this file.
 */
internal val CaseChampagneGold = Color(0xFFE8C987)

/**
 * The first entry is the default status of a new case, and the filter chips are drawn in this
 * list's order.
 */
private val caseStatuses = listOf("در جریان", "در انتظار رسیدگی", "مختومه")

private fun todayJalali(): DateFnsJalali.JalaliDate {
    val cal = Calendar.getInstance()
    // Calendar.MONTH is zero-based, so one is added before converting. For example, January gives
    // 0 and becomes month 1.
    val j = JalaliCalendarHelper.gregorianToJalali(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    return DateFnsJalali.JalaliDate(j.year, j.month, j.day)
}

/**
 * The new-case form. Saving is gated by CASES_MANAGEMENT before the insert: with the cases
 * already stored counted, a free user past the limit gets the upgrade prompt and nothing is saved.
 */
@Composable
fun CreateCase3DScreen(
    caseDao: CaseDao?,
    existingCases: State<List<LegalCase>>,
    onBack: () -> Unit,
    onCaseSaved: () -> Unit
) {
    val context = LocalContext.current
    // remember keeps the result of getInstance for as long as this screen stays in composition,
    // instead of fetching it on every recomposition.
    val limitManager = remember { SubscriptionLimitManager.getInstance(context) }
    // saveNewCase toasts after the insert, so it resumes on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }

    // rememberSaveable lets typed values survive configuration changes and process recreation,
    // while isSubmitting, saveErrorBanner and showTimeDialog below use plain remember and start
    // over at false or null.
    var title by rememberSaveable { mutableStateOf("") }
    var clientName by rememberSaveable { mutableStateOf("") }
    var opposingParty by rememberSaveable { mutableStateOf("") }
    var description by rememberSaveable { mutableStateOf("") }
    // The filing date starts as today's date in Jalali form, but the hearing date starts empty, so
    // its field shows the placeholder text until a date is chosen.
    var filingDate by rememberSaveable { mutableStateOf(todayJalali().toString()) }
    var status by rememberSaveable { mutableStateOf(caseStatuses.first()) }
    var caseNumber by rememberSaveable { mutableStateOf("") }
    var courtBranch by rememberSaveable { mutableStateOf("") }
    var courtAuthority by rememberSaveable { mutableStateOf("") }
    var hearingDate by rememberSaveable { mutableStateOf("") }
    var hearingTime by rememberSaveable { mutableStateOf("") }
    // Kept as a State object rather than a delegated var, so the holder itself can be handed to
    // saveNewCase and written from there.
    val isSubmitting = remember { mutableStateOf(false) }
    val saveErrorBanner = remember { mutableStateOf<String?>(null) }
    var showTimeDialog by remember { mutableStateOf(false) }

    // background and verticalScroll come before padding, so the gradient fills the visible area
    // while the 16dp padding is applied to the scrolling content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF121216), Color(0xFF060608))))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "بازگشت", tint = CaseChampagneGold)
            }
            Text("ثبت پرونده جدید", color = CaseChampagneGold, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }

        // The banner shows only while the message is non-null, and each accepted submit clears it
        // before the save starts.
        saveErrorBanner.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
                    .padding(12.dp)
            )
        }

        CaseFormCard {
            CaseField(title, { title = it }, "عنوان پرونده", "case_title_field")
            CaseField(clientName, { clientName = it }, "نام موکل", "case_client_field")
            CaseField(opposingParty, { opposingParty = it }, "طرف مقابل", "case_opposing_field")
            CaseField(caseNumber, { caseNumber = it }, "شماره پرونده", "case_number_field")
            CaseField(courtBranch, { courtBranch = it }, "شعبه رسیدگی", "case_branch_field")
            CaseField(courtAuthority, { courtAuthority = it }, "مرجع قضایی", "case_authority_field")
        }

        CaseFormCard {
            Text("وضعیت پرونده", color = CaseChampagneGold, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A chip is selected when its text equals status, and tapping one replaces status
                // with that exact string.
                caseStatuses.forEach { option ->
                    FilterChip(
                        selected = status == option,
                        onClick = { status = option },
                        label = { Text(option, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            selectedContainerColor = CaseChampagneGold.copy(alpha = 0.25f)
                        )
                    )
                }
            }
            CaseDateField("تاریخ تشکیل پرونده", filingDate, { filingDate = it }, "case_filing_date")
        }

        CaseFormCard {
            CaseDateField("تاریخ جلسه رسیدگی", hearingDate, { hearingDate = it }, "case_hearing_date")
            // The field is read-only with a no-op change handler, so the time can be set only
            // through the dialog opened by the trailing icon.
            OutlinedTextField(
                value = hearingTime,
                onValueChange = {},
                readOnly = true,
                label = { Text("ساعت جلسه رسیدگی") },
                trailingIcon = {
                    IconButton(onClick = { showTimeDialog = true }) {
                        Icon(Icons.Filled.DateRange, contentDescription = "انتخاب ساعت", tint = CaseChampagneGold)
                    }
                },
                modifier = Modifier.fillMaxWidth().testTag("case_hearing_time")
            )
        }

        CaseFormCard {
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                label = { Text("شرح پرونده") },
                minLines = 3,
                modifier = Modifier.fillMaxWidth().testTag("case_description_field")
            )
        }

        // The button stays disabled while the title is blank or isSubmitting is true, which blocks
        // repeated taps during a save. Re-enabling it depends on whatever later sets isSubmitting
        // back to false.
        Button(
            onClick = {
                // Gate before the insert, counting the cases already stored.
                if (!limitManager.canAccessFeature(
                        RestrictedFeature.CASES_MANAGEMENT,
                        existingCount = existingCases.value.size
                    )
                ) {
                    limitManager.requestUpgradePrompt(RestrictedFeature.CASES_MANAGEMENT)
                    return@Button
                }
                isSubmitting.value = true
                saveErrorBanner.value = null
                scope.launch {
                    // The form values are read at click time and passed as plain strings, so edits
                    // made after launch do not reach this save.
                    saveNewCase(
                        title, clientName, opposingParty, description, filingDate, status, caseNumber,
                        courtBranch, courtAuthority, hearingDate, hearingTime, caseDao, limitManager,
                        context, onCaseSaved, existingCases, isSubmitting, saveErrorBanner
                    )
                }
            },
            enabled = title.isNotBlank() && !isSubmitting.value,
            modifier = Modifier.fillMaxWidth().height(52.dp).testTag("case_submit_button"),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = CaseChampagneGold, contentColor = Color.Black)
        ) {
            Text("ثبت پرونده", fontWeight = FontWeight.Bold)
        }
        // The trailing spacer leaves 80dp of scroll room below the submit button.
        Spacer(Modifier.height(80.dp))
    }

    // The dialog is placed outside the scrolling Column, so it is independent of the form's scroll
    // position.
    if (showTimeDialog) {
        HearingTimeDialog(
            initial = hearingTime,
            onDismiss = { showTimeDialog = false },
            onConfirm = {
                hearingTime = it
                showTimeDialog = false
            }
        )
    }
}

@Composable
private fun CaseFormCard(content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF17171C)),
        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        border = BorderStroke(1.dp, CaseChampagneGold.copy(alpha = 0.25f))
    ) {
        // Every card lays out its content in a padded Column with 10dp gaps, so callers pass only
        // the children.
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

@Composable
private fun CaseField(value: String, onValueChange: (String) -> Unit, label: String, tag: String) {
    // singleLine stops the user from entering line breaks in these short fields.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag(tag)
    )
}

/** A Jalali date ("yyyy/MM/dd") with year steps, the calendar dialog and a today shortcut. */
@Composable
private fun CaseDateField(label: String, value: String, onValueChange: (String) -> Unit, tag: String) {
    // Each date field keeps its own picker flag, so the filing-date and hearing-date pickers open
    // independently.
    var showPicker by remember { mutableStateOf(false) }
    // parsed is null when the value is blank or cannot be parsed. In that case year stepping
    // starts from today and the picker opens with no initial date.
    val parsed = DateFnsJalali.parse(value)
    fun stepYear(delta: Int) {
        val base = parsed ?: todayJalali()
        val year = base.year + delta
        // The day is clamped to the length of the target month. For example, stepping from day 30
        // into a year whose same month has 29 days gives day 29.
        val day = base.day.coerceAtMost(JalaliCalendarHelper.getJalaliMonthDays(year, base.month))
        onValueChange(DateFnsJalali.JalaliDate(year, base.month, day).toString())
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = CaseChampagneGold.copy(alpha = 0.85f), fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { stepYear(-1) }, content = ComposableSingletonsCreateCase3DScreen.previousYearIcon)
            // weight(1f) gives the text all the width between the two year buttons. Because
            // clickable comes before padding, the whole padded box opens the picker.
            Text(
                text = value.ifBlank { "انتخاب تاریخ" },
                color = Color.White,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, CaseChampagneGold.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
                    .clickable { showPicker = true }
                    .padding(12.dp)
                    .testTag(tag)
            )
            IconButton(onClick = { stepYear(1) }, content = ComposableSingletonsCreateCase3DScreen.nextYearIcon)
        }
        // Tapping anywhere in this pill-shaped row sets the value to today's date.
        Row(
            modifier = Modifier
                .border(1.dp, CaseChampagneGold.copy(alpha = 0.4f), RoundedCornerShape(50))
                .clickable { onValueChange(todayJalali().toString()) }
        ) {
            ComposableSingletonsCreateCase3DScreen.todayButtonLabel()
        }
    }
    if (showPicker) {
        // onDateSelected writes the date and closes the picker. initialDate converts the parsed
        // value into the date type this dialog expects.
        JalaliDatePickerDialog(
            onDismiss = { showPicker = false },
            onDateSelected = { y, m, d ->
                onValueChange(DateFnsJalali.JalaliDate(y, m, d).toString())
                showPicker = false
            },
            initialDate = parsed?.let { JalaliCalendarHelper.JalaliDate(it.year, it.month, it.day) }
        )
    }
}

/** Hour and minute wheels in 24-hour form; the result is "HH:mm". */
@Composable
private fun HearingTimeDialog(initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // A string such as "14:30" splits into hour 14 and minute 30. Missing or non-numeric parts
    // fall back to 09:00, and out-of-range numbers are clamped, so "25:70" becomes 23:59.
    val parts = initial.split(":")
    // remember has no key, so initial is read only when the dialog enters composition. Since the
    // dialog leaves composition when hidden, each opening reads the current hearingTime again.
    var hour by remember { mutableIntStateOf(parts.getOrNull(0)?.toIntOrNull()?.coerceIn(0, 23) ?: 9) }
    var minute by remember { mutableIntStateOf(parts.getOrNull(1)?.toIntOrNull()?.coerceIn(0, 59) ?: 0) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsCreateCase3DScreen.hearingTimeTitleRtl,
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Adding 23 modulo 24 steps down with wraparound, so hour 0 becomes 23 and hour 23
                // stepped up becomes 0.
                TimeWheel(
                    value = hour,
                    up = { hour = (hour + 1) % 24 },
                    down = { hour = (hour + 23) % 24 },
                    upIcon = ComposableSingletonsCreateCase3DScreen.hourUpIcon,
                    downIcon = ComposableSingletonsCreateCase3DScreen.hourDownIcon
                )
                Text(":", color = CaseChampagneGold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                // Minutes move in steps of 5 with wraparound, without snapping to multiples of 5.
                // From 58, stepping up gives 3; from 0, stepping down gives 55.
                TimeWheel(
                    value = minute,
                    up = { minute = (minute + 5) % 60 },
                    down = { minute = (minute + 55) % 60 },
                    upIcon = ComposableSingletonsCreateCase3DScreen.minuteUpIcon,
                    downIcon = ComposableSingletonsCreateCase3DScreen.minuteDownIcon
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(String.format(Locale.US, "%02d:%02d", hour, minute)) }) {
                Text("تایید", color = CaseChampagneGold, fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletons.cancelButtonLabel) }
    )
}

@Composable
private fun TimeWheel(
    value: Int,
    up: () -> Unit,
    down: () -> Unit,
    upIcon: @Composable () -> Unit,
    downIcon: @Composable () -> Unit
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(onClick = up, content = upIcon)
        // Uses the same Locale.US two-digit formatting as the confirm button, so the wheel shows
        // exactly the digits that will be saved.
        Text(String.format(Locale.US, "%02d", value), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        IconButton(onClick = down, content = downIcon)
    }
}
