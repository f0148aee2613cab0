/*
 * Wraps CustomJalaliCalendarView in an AlertDialog that keeps the chosen Jalali date in local
 * state and reports it through onDateSelected. The first date shown is initialDate, or else
 * today's device date converted from the Gregorian calendar.
 */
package com.example.ui.components

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import com.example.util.JalaliCalendarHelper
import java.util.Calendar

/**
 * A Jalali date dialog around CustomJalaliCalendarView. A tap on a day only moves the selection
 * (the today button of the calendar picks today at once); the confirm button reports the
 * selection as (year, month, day).
 */
@Composable
fun JalaliDatePickerDialog(
    onDismiss: () -> Unit,
    onDateSelected: (Int, Int, Int) -> Unit,
    initialDate: JalaliCalendarHelper.JalaliDate? = null
) {
    // Calendar.MONTH counts from zero, so one is added before conversion. With no remember key, a
    // later change of initialDate does not move the start date.
    val start = remember {
        initialDate ?: Calendar.getInstance().let {
            JalaliCalendarHelper.gregorianToJalali(it.get(Calendar.YEAR), it.get(Calendar.MONTH) + 1, it.get(Calendar.DAY_OF_MONTH))
        }
    }
    // Each day tap replaces this value, which recomposes the calendar on the new year, month and
    // day. The confirm button reads the latest value.
    var selected by remember { mutableStateOf(start) }
    // The dialog never hides itself: outside taps and the cancel button only call onDismiss. The
    // caller must stop composing it after onDismiss or onDateSelected.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = dialogTitle,
        text = {
            CustomJalaliCalendarView(
                year = selected.year,
                month = selected.month,
                day = selected.day,
                onDaySelected = { y, m, d -> selected = JalaliCalendarHelper.JalaliDate(y, m, d) },
                onConfirm = { y, m, d -> onDateSelected(y, m, d) },
                daysWithEvents = emptySet()
            )
        },
        confirmButton = {
            TextButton(
                onClick = { onDateSelected(selected.year, selected.month, selected.day) },
                modifier = androidx.compose.ui.Modifier.testTag("date_picker_confirm"),
                content = confirmButtonText
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = datePickerCancelText) }
    )
}
